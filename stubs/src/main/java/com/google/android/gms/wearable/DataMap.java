// Stand-in for Play services' Wearable DataMap: typed values under string keys, turned into bytes (assets with
// their bytes) to travel between the nodes of the loopback Data Layer (LoopbackNode).
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {
    final Map<String, Object> map = new LinkedHashMap<>();

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = map.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public int getInt(String key) {
        Object value = map.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    public Asset getAsset(String key) {
        Object value = map.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringArrayList(String key) {
        Object value = map.get(key);
        return value instanceof ArrayList ? (ArrayList<String>) value : null;
    }

    // Assets go with their bytes (LoopbackNode reads a Uri asset's bytes before this).
    @SuppressWarnings("unchecked")
    public byte[] toByteArray() {
        // This writes its own layout: an entry count, then per entry the key, one type letter and
        // the value. That is not the encoding Play services uses for DataMap bytes, so only bytes
        // from this stub read back through fromByteArray.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(map.size());
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof String) {
                    out.writeByte('s');
                    out.writeUTF((String) value);
                } else if (value instanceof Long) {
                    out.writeByte('l');
                    out.writeLong((Long) value);
                } else if (value instanceof Integer) {
                    out.writeByte('i');
                    out.writeInt((Integer) value);
                } else if (value instanceof Asset) {
                    out.writeByte('a');
                    byte[] data = ((Asset) value).getData();
                    out.writeInt(data.length);
                    out.write(data);
                } else {
                    ArrayList<String> list = (ArrayList<String>) value;
                    out.writeByte('L');
                    out.writeInt(list.size());
                    for (String item : list) {
                        out.writeUTF(item);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap dataMap = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                switch (in.readByte()) {
                    case 's':
                        dataMap.putString(key, in.readUTF());
                        break;
                    case 'l':
                        dataMap.putLong(key, in.readLong());
                        break;
                    case 'i':
                        dataMap.putInt(key, in.readInt());
                        break;
                    case 'a':
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        dataMap.putAsset(key, Asset.createFromBytes(data));
                        break;
                    default:
                        ArrayList<String> list = new ArrayList<>();
                        for (int size = in.readInt(); size > 0; size--) {
                            list.add(in.readUTF());
                        }
                        dataMap.putStringArrayList(key, list);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return dataMap;
    }
}
