/*
 * Mutable holder for one controller's identity, connection state, device-information strings and
 * battery level. Each of the thirteen fields is read and written only through its own getter and
 * setter, with no validation or side effects. toString joins them all into one log line.
 */
package com.cyveto.mj.sdk.controller;

/**
 * The connected controller's description. ControllerManager fills name, show name, address, type
 * and controller type on connect; BluetoothGattMJ adds the device information strings and the
 * battery level. ControllerUtils saves and restores it field by field in the "controller"
 * preferences.
 */
public class ControllerInfo {
    /**
     * Null until setName is called. The same holds for showName and the six device-information
     * strings below, while every int field starts at 0.
     */
    private String name;
    private String showName;
    // "" rather than null when unknown: HidManager and ControllerUtils treat an empty address as
    // "no controller".
    private String address = "";
    /**
     * type, controllerState and controllerType are plain ints with no range checks. Because 0 is
     * both the default and a storable value, an unset field cannot be told apart from a stored 0.
     */
    private int type;
    private int controllerState;
    private int controllerType;
    private String manufacturer;
    private String serialNumber;
    private String modelNumber;
    private String softwareRevision;
    private String firmwareRevision;
    private String hardwareRevision;
    /**
     * Stored as given with no clamping, and it reads 0 until a level is set.
     */
    private int batteryLevel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Stores the argument as is, so passing null replaces the empty-string default and getAddress
     * then returns null.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getControllerState() {
        return controllerState;
    }

    public void setControllerState(int controllerState) {
        this.controllerState = controllerState;
    }

    public int getControllerType() {
        return controllerType;
    }

    public void setControllerType(int controllerType) {
        this.controllerType = controllerType;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public String toString() {
        // Concatenation prints an unset string field as "null" and an unset int as 0. For example,
        // a fresh instance shows name=null, an empty address= and batteryLevel=0.
        return "ControllerInfo [name=" + name + ", showName=" + showName + ", address=" + address
                + ", type=" + type + ", controllerState=" + controllerState
                + ", controllerType=" + controllerType + ", manufacturer=" + manufacturer
                + ", serialNumber=" + serialNumber + ", modelNumber=" + modelNumber
                + ", softwareRevision=" + softwareRevision + ", firmwareRevision=" + firmwareRevision
                + ", hardwareRevision=" + hardwareRevision + ", batteryLevel=" + batteryLevel + "]";
    }
}
