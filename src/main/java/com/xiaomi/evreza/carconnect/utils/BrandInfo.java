package com.xiaomi.evreza.carconnect.utils;

/** A vehicle brand: its OEM, name and code, plus the product settings that the TSM's vehicle config gives it. */
public final class BrandInfo {
    public String oemId;
    public String brandName;
    public String brandCode;
    public String brandId;
    public String packageName;
    public String pairingLink;
    public String cardArt;
    public Boolean supportsRke;

    public BrandInfo() {
    }

    public BrandInfo(String oemId, String brandName, String brandCode) {
        this.oemId = oemId;
        this.brandName = brandName;
        this.brandCode = brandCode;
        this.brandId = brandCode;
    }
}
