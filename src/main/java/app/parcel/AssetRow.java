/*
 * Reads the asset key and id strings of one DataHolder row, and freezes the row into an
 * AssetEntity.
 */
package app.parcel;

import assets.AssetItem;
import com.google.android.gms.common.data.DataHolder;
import rows.RowRef;

public final class AssetRow extends RowRef implements AssetItem {

    @Override
    public final String getKey() {
        int rowIndex = this.rowIndex;
        // The v call with the row and column name comes before the read, which uses window
        // windowIndex and the column number that dataHolder.f.getInt returns for that name.
        dataHolder.v(rowIndex, "asset_key");
        return dataHolder.g[windowIndex].getString(rowIndex, dataHolder.f.getInt("asset_key"));
    }


    @Override
    public final String getId() {
        int rowIndex = this.rowIndex;
        dataHolder.v(rowIndex, "asset_id");
        return dataHolder.g[windowIndex].getString(rowIndex, dataHolder.f.getInt("asset_id"));
    }
    @Override
    public final Object freeze() {
        return new AssetEntity(this);
    }

    public AssetRow(DataHolder dataHolder, int rowIndex) {
        super(dataHolder, rowIndex);
    }
}
