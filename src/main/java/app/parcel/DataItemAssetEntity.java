/*
 * Keeps the id and the data-item key read once from an AssetRow, so the asset stays readable
 * without the row; freeze returns the same object.
 */
package app.parcel;

import n5.DataItemAsset;

public final class DataItemAssetEntity implements DataItemAsset {

    public final String assetId;
    public final String key;

    public DataItemAssetEntity(AssetRow row) {
        assetId = row.getId();
        key = row.getDataItemKey();
    }

    @Override
    public final String getDataItemKey() {
        return key;
    }

    @Override
    public final String getId() {
        return assetId;
    }

    @Override
    public final Object freeze() {
        return this;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DataItemAssetEntity[");
        sb.append("@").append(Integer.toHexString(hashCode()));

        // A null id prints as noid; for example, id a1, key k and hash 1f give
        // DataItemAssetEntity[@1f,a1, key=k].
        String id = assetId;
        if (id == null) {
            sb.append(",noid");
        } else {
            sb.append(",").append(id);
        }
        sb.append(", key=");
        sb.append(key);
        sb.append("]");

        return sb.toString();
    }
}
