/*
 * Represents one header-plus-payload unit that serializes as the header bytes followed directly by
 * the payload bytes. A payload can be given directly or built by serializing nested blocks one
 * after another, so blocks can nest to any depth. For example, header {1, 2} with payload {3}
 * serializes to {1, 2, 3}.
 */
package com.xiaomi.evreza.carconnect.utils;

import util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public final class DataBlock {
    public final byte[] header;
    public int type;
    public final byte[] payload;

    public DataBlock(int type, byte[] header, byte[] payload) {
        this.header = header;
        this.type = type;
        this.payload = payload;
    }

    /**
     * Only the header and payload are assigned here, so the type field keeps its default of 0.
     */
    public DataBlock(byte[] header, List<DataBlock> subBlocks) {
        this.header = header;
        // payload is the serialized sub blocks one after another
        byte[] payload = new byte[0];
        for (DataBlock subBlock : subBlocks) {
            payload = ByteUtils.appendBytes(payload, subBlock.toBytes());
        }
        this.payload = payload;
    }

    public DataBlock(byte[] header, byte[] payload) {
        this.header = header;
        this.payload = payload;
        ArrayList<DataBlock> subBlocks = new ArrayList<>();
    }

    /**
     * Serializes every block in list order and chains the results; an empty list gives an empty
     * array.
     */
    public static byte[] concatBlocks(ArrayList<DataBlock> commandBlocks) {
        byte[] result = new byte[0];
        for (DataBlock block : commandBlocks) {
            result = ByteUtils.appendBytes(result, block.toBytes());
        }
        return result;
    }

    public final byte[] toBytes() {
        // header followed by payload
        return ByteUtils.joinBytes(header, payload);
    }
}
