/*
 * Plain mutable holder for one database entry. Manufacturer, product and glasses each carry an id,
 * a name and a key as text, alongside the DURL text and the DDScale number. Getters and setters
 * copy values in and out with no checks.
 */
package com.cyveto.mj.sdk.gvr.vrcore.entity;

/**
 * One glasses entry of the MojingSDK glasses database: manufacturer, product and glasses ids,
 * names and keys, the viewer parameter part (DURL) and the lens distance scale (DDScale).
 */
public class GlassesSdkBean {

    /**
     * Fields keep capitalized names while their accessors use camel case (getManufactureID reads
     * ManufactureID), so code that matches fields by name must use these exact spellings.
     */
    private String ManufactureID;
    private String ManufacturerName;
    private String ManufacturerKey;
    private String ProductID;
    private String ProductName;
    private String ProductKey;
    private String GlassesID;
    private String GlassesName;
    private String GlassesKey;
    private String DURL;
    /**
     * A primitive double, so an unset scale reads as 0.0 rather than null, and a caller cannot
     * tell a missing scale from a zero one.
     */
    private double DDScale;

    public String getManufactureID() {
        return ManufactureID;
    }

    /**
     * Assigns the capitalized field directly because the parameter name differs. The DURL and
     * DDScale setters need "this." because their parameters share the field names.
     */
    public void setManufactureID(String manufactureID) {
        ManufactureID = manufactureID;
    }

    public String getManufacturerName() {
        return ManufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        ManufacturerName = manufacturerName;
    }

    public String getManufacturerKey() {
        return ManufacturerKey;
    }

    public void setManufacturerKey(String manufacturerKey) {
        ManufacturerKey = manufacturerKey;
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String productID) {
        ProductID = productID;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        ProductName = productName;
    }

    public String getProductKey() {
        return ProductKey;
    }

    public void setProductKey(String productKey) {
        ProductKey = productKey;
    }

    public String getGlassesID() {
        return GlassesID;
    }

    public void setGlassesID(String glassesID) {
        GlassesID = glassesID;
    }

    public String getGlassesName() {
        return GlassesName;
    }

    public void setGlassesName(String glassesName) {
        GlassesName = glassesName;
    }

    public String getGlassesKey() {
        return GlassesKey;
    }

    public void setGlassesKey(String glassesKey) {
        GlassesKey = glassesKey;
    }

    public String getDURL() {
        return DURL;
    }

    public void setDURL(String DURL) {
        this.DURL = DURL;
    }

    public double getDDScale() {
        return DDScale;
    }

    public void setDDScale(double DDScale) {
        this.DDScale = DDScale;
    }
}
