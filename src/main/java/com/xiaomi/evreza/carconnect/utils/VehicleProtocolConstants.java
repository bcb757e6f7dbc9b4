package com.xiaomi.evreza.carconnect.utils;

import android.os.ParcelUuid;
import android.util.Log;

import util.ByteUtils;

import java.util.UUID;

public abstract class VehicleProtocolConstants {
    public static final byte[] responseOkBytes = {-112, 0};
    public static final byte[] statusWord9484 = {-108, -124};
    public static final byte[] statusWord6985 = {105, -123};
    public static final byte[] statusWord6A88 = {106, -120};
    public static final byte[] statusWord6A84 = {106, -124};
    public static final byte[] statusWord6A80 = {106, -128};
    public static final byte[] statusWord6982 = {105, -126};
    public static final byte[] statusWord6400 = {100, 0};
    public static final byte[] statusWordFFFF = {-1, -1};
    public static final byte[] command0C01 = {0x0C, 0x01};
    public static final byte[] command0C02 = {0x0C, 0x02};
    public static final byte[] command0D02 = {0x0D, 0x02};
    public static final byte[] commandD40100 = {-44, 0x01, 0x00};
    public static final byte[] commandD40102 = {-44, 0x01, 0x02};
    public static final byte[] tag5810 = {0x58, 0x10};
    public static final byte[] tag5041 = {0x50, 0x41};
    public static final byte[] tagBF10 = {-65, 0x10};
    public static final byte[] tagBF11 = {-65, 0x11};
    public static final byte[] tagBF12 = {-65, 0x12};
    public static final byte[] tagBF13 = {-65, 0x13};
    public static final byte[] tagBF14 = {-65, 0x14};
    public static final byte[] tagBF15 = {-65, 0x15};
    public static final byte[] tagBF17 = {-65, 0x17};
    public static final byte[] tagBF18 = {-65, 0x18};
    public static final byte[] tagBF19 = {-65, 0x19};
    public static final byte[] tagBF1B = {-65, 0x1B};
    public static final byte[] tagBF1D = {-65, 0x1D};
    public static final byte[] tagBF20 = {-65, 0x20};
    public static final byte[] tagBF3F = {-65, 0x3F};
    public static final byte[] tagBF31 = {-65, 0x31};
    public static final byte[] tagBF32 = {-65, 0x32};
    public static final byte[] tagBF36 = {-65, 0x36};
    public static final byte[] tagBF37 = {-65, 0x37};
    public static final byte[] tagBF3A = {-65, 0x3A};
    public static final byte[] tagBF3B = {-65, 0x3B};
    public static final byte[] tagBF3D = {-65, 0x3D};
    public static final byte[] tagBF21 = {-65, 0x21};
    public static final byte[] tagBF22 = {-65, 0x22};
    public static final byte[] tagBF34 = {-65, 0x34};
    public static final byte[] tagBF3C = {-65, 0x3C};
    public static final byte[] tagBF3E = {-65, 0x3E};
    public static final byte[] tagBF40 = {-65, 0x40};
    public static final byte[] tagBF41 = {-65, 0x41};
    public static final byte[] tagBF42 = {-65, 0x42};
    public static final byte[] tagBF43 = {-65, 0x43};
    public static final byte[] tagBF45 = {-65, 0x45};
    public static final byte[] tagBF46 = {-65, 0x46};
    public static final byte[] tagBF47 = {-65, 0x47};
    public static final byte[] tagBF48 = {-65, 0x48};
    public static final byte[] tagBF49 = {-65, 0x49};
    public static final byte[] tagBF4A = {-65, 0x4A};
    public static final byte[] tagBF4B = {-65, 0x4B};
    public static final byte[] tagBF4C = {-65, 0x4C};
    public static final byte[] tagBF4D = {-65, 0x4D};
    public static final byte[] tagBF4E = {-65, 0x4E};
    public static final byte[] tagBF50 = {-65, 0x50};
    public static final byte[] tag9F17 = {-97, 0x17};
    public static final byte[] tag9F18 = {-97, 0x18};
    public static final byte[] tag5F3F = {0x5F, 0x3F};
    public static final byte[] tag5F21 = {0x5F, 0x21};
    public static final byte[] tag7F20 = {0x7F, 0x20};
    public static final byte[] tag7F22 = {0x7F, 0x22};
    public static final byte[] tag7F23 = {0x7F, 0x23};
    public static final byte[] tag7F24 = {0x7F, 0x24};
    public static final byte[] tag7F25 = {0x7F, 0x25};
    public static final byte[] tag7F26 = {0x7F, 0x26};
    public static final byte[] tag7F27 = {0x7F, 0x27};
    public static final byte[] tag7F28 = {0x7F, 0x28};
    public static final byte[] tag7F2D = {0x7F, 0x2D};
    public static final byte[] tag7F30 = {0x7F, 0x30};
    public static final byte[] tag7F31 = {0x7F, 0x31};
    public static final byte[] tag7F32 = {0x7F, 0x32};
    public static final byte[] tag7F35 = {0x7F, 0x35};
    public static final byte[] tag7F36 = {0x7F, 0x36};
    public static final byte[] tag7F40 = {0x7F, 0x40};
    public static final byte[] tagD3 = {-45};
    public static final byte[] tag7F6C = {0x7F, 0x6C};
    public static final byte[] tag7F4A = {0x7F, 0x4A};
    public static final byte[] tag7F4B = {0x7F, 0x4B};
    public static final byte[] tag7F4C = {0x7F, 0x4C};
    public static final byte[] tag7F4D = {0x7F, 0x4D};
    public static final byte[] tag7F4E = {0x7F, 0x4E};
    public static final byte[] tag5F5F = {0x5F, 0x5F};
    public static final byte[] tag5F5A = {0x5F, 0x5A};
    public static final byte[] tag7F49 = {0x7F, 0x49};
    public static final byte[] tag5F49 = {0x5F, 0x49};
    public static final byte[] tag5F50 = {0x5F, 0x50};
    public static final byte[] tag5F51 = {0x5F, 0x51};
    public static final byte[] tag7F52 = {0x7F, 0x52};
    public static final byte[] tag7F60 = {0x7F, 0x60};
    public static final byte[] tag7F70 = {0x7F, 0x70};
    public static final byte[] tag7F71 = {0x7F, 0x71};
    public static final byte[] tag7F72 = {0x7F, 0x72};
    public static final byte[] tag7F73 = {0x7F, 0x73};
    public static final byte[] tag7F74 = {0x7F, 0x74};
    public static final byte[] tag7F75 = {0x7F, 0x75};
    public static final byte[] tag7F76 = {0x7F, 0x76};
    public static final byte[] tag7F77 = {0x7F, 0x77};
    public static final byte[] tag5F78 = {0x5F, 0x78};
    public static final byte[] secondTag7F60 = {0x7F, 0x60};
    public static final byte[] thirdTag7F60 = {0x7F, 0x60};
    public static final byte[] tag7F3E = {0x7F, 0x3E};
    public static final byte[] tag7F38 = {0x7F, 0x38};
    public static final byte[] tag41 = {0x41};
    public static final byte[] tag92 = {-110};
    public static final byte[] tag5A = {0x5A};
    public static final byte[] tag5D = {0x5D};
    public static final byte[] tag9E = {-98};
    public static final byte[] tag58 = {0x58};
    public static final byte[] tag57 = {0x57};
    public static final byte[] tag97 = {-105};
    public static final byte[] tag93 = {-109};
    public static final byte[] tag40 = {0x40};
    public static final byte[] tag5C = {0x5C};
    public static final byte[] command0B00 = {11, 0};
    public static final byte[] command0B01 = {11, 1};
    public static final byte[] command6D00 = {0x6D, 0};
    public static final byte[] selectAidBytes = {-96, 0, 0, 8, 9, 67, 67, 67, 68, 75, 65, 118, 49};
    public static final byte[] selectAidShortBytes = {-96, 0, 0, 1, 81, 67, 82, 83, 0};
    private static final String SERVICE_UUID = "FFF5";
    public static final UUID serviceUuid = buildServiceUuid();
    public static final UUID evreZaUuid =
            UUID.fromString("D3B5A130-9E23-4B3A-8BE4-6B1EE5F980A3");
    public static final ParcelUuid parcelServiceUuid =
            ParcelUuid.fromString("5810bbc0-b499-11e9-a2a3-2a2ae2dbcce4");
    public static final BrandInfo[] vehicleBrandTable = {
        new BrandInfo("BMW1", "BMW1", "0002"),
        new BrandInfo("BMW1", "MINI", "0004"),
        new BrandInfo("BMW1", "RollsRoyce", "0005"),
        new BrandInfo("MBAG", "MBCS", "0003"),
        new BrandInfo("MBG1", "MBPC", "0031"),
        new BrandInfo("MAMG", "MAMG", "0231"),
        new BrandInfo("DATR", "DATR", "0032"),
        new BrandInfo("FUSO", "FUSO", "0232"),
        new BrandInfo("DABU", "DABU", "0033"),
        new BrandInfo("DABS", "DABS", "0233"),
        new BrandInfo("DNSO", "DNSO", "444E"),
        new BrandInfo("VWAG", "AUDI", "000A"),
        new BrandInfo("VWAG", "BNTL", "000B"),
        new BrandInfo("VWAG", "BUGA", "000C"),
        new BrandInfo("VWAG", "DUCA", "000D"),
        new BrandInfo("VWAG", "LAMB", "000E"),
        new BrandInfo("VWAG", "MAN1", "000F"),
        new BrandInfo("VWAG", "POAG", "0010"),
        new BrandInfo("VWAG", "SCAN", "0011"),
        new BrandInfo("VWAG", "SEAT", "0012"),
        new BrandInfo("VWAG", "SKOD", "0013"),
        new BrandInfo("VWAG", "VWCV", "0014"),
        new BrandInfo("VWAG", "VWPC", "0015"),
        new BrandInfo("FORD", "FORD", "0069"),
        new BrandInfo("FORD", "LINC", "0070"),
        new BrandInfo("STLA", "ABTH", "0016"),
        new BrandInfo("STLA", "ALFA", "0017"),
        new BrandInfo("STLA", "CHLR", "0018"),
        new BrandInfo("STLA", "CTRN", "0026"),
        new BrandInfo("STLA", "DODG", "0019"),
        new BrandInfo("STLA", "DS01", "0027"),
        new BrandInfo("STLA", "FIAT", "0020"),
        new BrandInfo("STLA", "FTPR", "0021"),
        new BrandInfo("STLA", "JEEP", "0022"),
        new BrandInfo("STLA", "LNCA", "0023"),
        new BrandInfo("STLA", "MOPR", "0024"),
        new BrandInfo("STLA", "OPEL", "0028"),
        new BrandInfo("STLA", "PEGT", "0029"),
        new BrandInfo("STLA", "RAM1", "0025"),
        new BrandInfo("STLA", "VXHL", "0030"),
        new BrandInfo("MASE", "MASE", "0034"),
        new BrandInfo("RNTG", "RNTL", "0040"),
        new BrandInfo("RNTG", "DCIA", "0041"),
        new BrandInfo("RNTG", "ALPN", "0042"),
        new BrandInfo("RNTG", "LADA", "0043"),
        new BrandInfo("RNTG", "MBLZ", "0044"),
        new BrandInfo("RBCV", "RBCV", "1886"),
        new BrandInfo("GM01", "BUIK", "0045"),
        new BrandInfo("GM01", "CADL", "0046"),
        new BrandInfo("GM01", "CHVY", "0047"),
        new BrandInfo("GM01", "GMC1", "0048"),
        new BrandInfo("GENE", "GENE", "00AA"),
        new BrandInfo("HYUN", "HYUN", "00AB"),
        new BrandInfo("KIA1", "KIA1", "00AC"),
        new BrandInfo("BYD1", "BYD1", "0049"),
        new BrandInfo("CONT", "CONT", "0050"),
        new BrandInfo("HOND", "HOND", "0051"),
        new BrandInfo("ACUR", "ACUR", "0052"),
        new BrandInfo("GWM1", "HAFU", "0053"),
        new BrandInfo("GWM1", "PIKA", "0054"),
        new BrandInfo("GWM1", "TANK", "0055"),
        new BrandInfo("GWM1", "WEY1", "0056"),
        new BrandInfo("GWM1", "ORA1", "0057"),
        new BrandInfo("GWM1", "SL01", "0058"),
        new BrandInfo("GWM2", "SAL1", "0059"),
        new BrandInfo("INVE", "INVE", "0060"),
        new BrandInfo("GELY", "GELY", "0061"),
        new BrandInfo("GELY", "LYCO", "0062"),
        new BrandInfo("LTUS", "LOT1", "0063"),
        new BrandInfo("GELY", "ZEKR", "0064"),
        new BrandInfo("GELY", "GLVC", "0065"),
        new BrandInfo("GELY", "GLPC", "0066"),
        new BrandInfo("GELY", "SMRT", "0067"),
        new BrandInfo("GELY", "LEVC", "0068"),
        new BrandInfo("VOCG", "VLVC", "0069"),
        new BrandInfo("VOCG", "PLST", "0070"),
        new BrandInfo("CQCA", "CQCA", "0071"),
        new BrandInfo("CQCA", "CAOS", "0072"),
        new BrandInfo("CQCA", "CAKC", "0073"),
        new BrandInfo("CAEV", "CAEV", "0074"),
        new BrandInfo("AVTR", "AVTR", "0075"),
        new BrandInfo("TEST", "TST1", "0076"),
        new BrandInfo("TEST", "TST2", "0077"),
        new BrandInfo("TEST", "TST3", "0078"),
        new BrandInfo("TEST", "TST3", "0078"),
        new BrandInfo("GELY", "GVLV", "0079"),
        new BrandInfo("GELY", "GPSV", "0080"),
        new BrandInfo("TS01", "TS01", "0081"),
        new BrandInfo("XIAO", "XIAO", "0082"),
        new BrandInfo("RIVN", "RIV1", "0083"),
        new BrandInfo("RIVN", "RIV2", "0084"),
        new BrandInfo("RIVN", "RIV3", "0085"),
        new BrandInfo("YW01", "YW01", "0086"),
        new BrandInfo("JLR1", "JAGU", "0087"),
        new BrandInfo("JLR1", "LNDR", "0088"),
        new BrandInfo("JLR1", "DFND", "0089"),
        new BrandInfo("JLR1", "DSCO", "0090"),
        new BrandInfo("JLR1", "RNGR", "0091"),
        new BrandInfo("VOCG", "VLVC", "0092"),
        new BrandInfo("VOCG", "PLST", "0093"),
        new BrandInfo("GAC1", "AION", "0094"),
        new BrandInfo("GAC2", "TRUM", "0095"),
        new BrandInfo("VCDA", "VCDA", "0096"),
        new BrandInfo("NML1", "NML1", "0097"),
        new BrandInfo("NML1", "INF1", "0098"),
        new BrandInfo("GENE", "GENE", "00AA"),
        new BrandInfo("HYUN", "HYUN", "00AB"),
        new BrandInfo("KIA1", "KIA1", "00AC"),
        new BrandInfo("GC01", "GC01", "0102"),
        new BrandInfo("VWAG", "VWFA", "0107"),
        new BrandInfo("VWAG", "AUFA", "0108"),
        new BrandInfo("VWAG", "VWSA", "0109"),
        new BrandInfo("NIO1", "NIO1", "010A"),
        new BrandInfo("NIO1", "NIO2", "010B"),
        new BrandInfo("NIO1", "NIO3", "010C"),
        new BrandInfo("VWAG", "AUSA", "0110"),
        new BrandInfo("VWAG", "VWAH", "0111"),
        new BrandInfo("XIA1", "XIA1", "0112"),
        new BrandInfo("CHEY", "EXED", "0115"),
        new BrandInfo("CHEY", "ICAR", "0116"),
        new BrandInfo("CHEY", "JETO", "0117"),
        new BrandInfo("TMC2", "TMFA", "0130"),
        new BrandInfo("TMC2", "TMGA", "0131"),
        new BrandInfo("TMC2", "LEX2", "0132"),
        new BrandInfo("VOYH", "VOH1", "0135"),
        new BrandInfo("INEK", "INEK", "0142"),
        new BrandInfo("VWSA", "SAVW", "0158"),
        new BrandInfo("GAC3", "GACT", "015F"),
        new BrandInfo("MAMG", "MAMG", "0231"),
        new BrandInfo("FUSO", "FUSO", "0232"),
        new BrandInfo("DASE", "DASE", "0233"),
        new BrandInfo("RBCV", "RBCV", "1886"),
        new BrandInfo("DNSO", "DNSO", "444E"),
        new BrandInfo("CAEV", "CAEV", "8821"),
        new BrandInfo("MOCK", "BRND", "8888"),
        new BrandInfo("SNB1", "SNB1", "8811"),
        new BrandInfo("MS11", "MS11", "6688"),
        new BrandInfo("CHRY", "JETO", "9001")
    };

    public static UUID buildServiceUuid() {
        return UUID.fromString(String.format("0000%4s-0000-1000-8000-00805f9b34fb", SERVICE_UUID));
    }

    public static BrandInfo findByBrandName(String brandName) {
        BrandInfo[] mapCopy = vehicleBrandTable;
        Log.i("DKF-VehicleValue", "Map size is : " + mapCopy.length);
        for (int i = 0; i < mapCopy.length; i++) {
            BrandInfo brand = mapCopy[i];
            if (brand.brandName.equalsIgnoreCase(brandName)) {
                return brand;
            }
        }
        return null;
    }

    public static BrandInfo findByCodeBytes(byte[] codeBytes) {
        String codeStrFromAdvData = ByteUtils.bytesToHex(codeBytes);
        BrandInfo[] mapCopy = vehicleBrandTable;
        Log.i("DKF-VehicleValue", "Map size is : " + mapCopy.length);
        for (int i = 0; i < mapCopy.length; i++) {
            BrandInfo brand = mapCopy[i];
            if (brand.brandCode.equalsIgnoreCase(codeStrFromAdvData)) {
                return brand;
            }
        }
        return null;
    }

    public static BrandInfo findByCodeName(String codeName) {
        BrandInfo[] mapCopy = vehicleBrandTable;
        Log.i("DKF-VehicleValue", "Map size is : " + mapCopy.length);
        for (int i = 0; i < mapCopy.length; i++) {
            BrandInfo brand = mapCopy[i];
            if (brand.brandCode.equalsIgnoreCase(codeName)) {
                return brand;
            }
        }
        return null;
    }
}
