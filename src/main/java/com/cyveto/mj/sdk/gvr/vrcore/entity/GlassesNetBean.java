/*
 * Holds one glasses entry as nine text fields plus a selection flag. Each field has a plain getter
 * and setter with no checks or conversion, so a field stays null, and the flag false, until it is
 * set. Ids are kept as strings, so two entries are compared by their text, not as numbers.
 */
package com.cyveto.mj.sdk.gvr.vrcore.entity;

/**
 * One glasses entry of the glasses list (network answer or the bundled glasses.json), plus the
 * isSelected flag kept with the saved selection.
 */
public class GlassesNetBean {

    private String glass_id;
    private String glass_type;
    private String glass_name;
    private String glass_thumb;
    private String glass_brand_id;
    private String glass_brand_name;
    private String company_id;
    private String product_id;
    private String lens_id;
    /**
     * Starts false and changes only through setIsSelected. Nothing in this class clears the flag
     * on other entries, so keeping a single entry selected is up to the caller.
     */
    private boolean isSelected;

    public String getGlass_id() {
        return glass_id;
    }

    public void setGlass_id(String glass_id) {
        this.glass_id = glass_id;
    }

    public String getGlass_type() {
        return glass_type;
    }

    public void setGlass_type(String glass_type) {
        this.glass_type = glass_type;
    }

    public String getGlass_name() {
        return glass_name;
    }

    public void setGlass_name(String glass_name) {
        this.glass_name = glass_name;
    }

    public String getGlass_thumb() {
        return glass_thumb;
    }

    public void setGlass_thumb(String glass_thumb) {
        this.glass_thumb = glass_thumb;
    }

    public String getGlass_brand_id() {
        return glass_brand_id;
    }

    public void setGlass_brand_id(String glass_brand_id) {
        this.glass_brand_id = glass_brand_id;
    }

    public String getGlass_brand_name() {
        return glass_brand_name;
    }

    public void setGlass_brand_name(String glass_brand_name) {
        this.glass_brand_name = glass_brand_name;
    }

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getLens_id() {
        return lens_id;
    }

    public void setLens_id(String lens_id) {
        this.lens_id = lens_id;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public String toString() {
        // Prints only the ids, the name and the flag; type, thumb and brand are left out, so two
        // entries that differ only there print alike. A null field prints as the text null.
        return "GlassesNetBean{glass_id=" + glass_id
                + ",glass_name=" + glass_name
                + ",company_id=" + company_id
                + ",product_id=" + product_id
                + ",lens_id=" + lens_id
                + ",isSelected=" + isSelected + "}";
    }
}
