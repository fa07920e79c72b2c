/*
 * Fixes a set of float dimension constants and fills two shared icon slots,
 * ChipComposables.minusIcon and FilledIcons.add, with filled vector images. Everything runs once
 * in the static initializer. Each icon is built only while its slot is still null, so an icon
 * already placed there is kept.
 */
package app.ui.compose;

import app.chips.ChipComposables;
import app.graphics.LongValue;
import app.graphics.SolidFill;
import app.icons.FilledIcons;
import app.vector.ClosePath;
import app.vector.HorizontalTo;
import app.vector.ImageVectorBuilder;
import app.vector.MoveTo;
import app.vector.PathBuilder;
import app.vector.RelativeHorizontalTo;
import app.vector.RelativeVerticalTo;

import java.util.ArrayList;

public abstract class ActionIcons {
    public static final float minSheetWidth;
    public static final float minSheetHeight;
    public static final float iconSize;
    public static final float chipRowHeight;
    public static final float chipSpacing;
    public static final float chipPaddingH;
    public static final float itemRowMargin;

    static {
        minSheetWidth = 52;
        minSheetHeight = 36;
        iconSize = 8;
        chipRowHeight = 1;
        chipSpacing = 7;
        chipPaddingH = 6;
        // Reads chipRowHeight, which is assigned just above, so itemRowMargin is also 1.
        itemRowMargin = chipRowHeight;
        if (ChipComposables.minusIcon == null) {
            ImageVectorBuilder builder = new ImageVectorBuilder("MinusIcon", false);
            SolidFill fill = new SolidFill(LongValue.DEFAULT_FILL);
            ArrayList list = new ArrayList<>(32);
            // From (19, 13) the path goes left to x 5, up 2, right 14 and down 2, then closes. The
            // result is a 14 by 2 bar spanning x 5 to 19 and y 11 to 13.
            list.add(new MoveTo(19.0F, 13.0F));
            list.add(new HorizontalTo(5.0F));
            list.add(new RelativeVerticalTo(-2.0F));
            list.add(new RelativeHorizontalTo(14.0F));
            list.add(new RelativeVerticalTo(2.0F));
            list.add(ClosePath.INSTANCE);
            // The explicit node list goes to addPath together with the solid fill; builder.build()
            // then produces the image stored in the slot.
            ImageVectorBuilder.addPath(builder, list, fill);
            ChipComposables.minusIcon = builder.build();
        }
        if (FilledIcons.add == null) {
            ImageVectorBuilder builder = new ImageVectorBuilder("Filled.Add", false);
            SolidFill fill = new SolidFill(LongValue.DEFAULT_FILL);
            PathBuilder pathData = new PathBuilder();
            // Traces a plus sign with arms 2 wide. The vertical arm covers x 11 to 13 from y 5 to
            // 19, and the horizontal arm covers y 11 to 13 from x 5 to 19.
            pathData.moveTo(19.0F, 13.0F);
            pathData.horizontalLineToRelative(-6.0F);
            pathData.verticalLineToRelative(6.0F);
            pathData.horizontalLineToRelative(-2.0F);
            pathData.verticalLineToRelative(-6.0F);
            pathData.horizontalLineTo(5.0F);
            pathData.verticalLineToRelative(-2.0F);
            pathData.horizontalLineToRelative(6.0F);
            pathData.verticalLineTo(5.0F);
            pathData.horizontalLineToRelative(2.0F);
            pathData.verticalLineToRelative(6.0F);
            pathData.horizontalLineToRelative(6.0F);
            pathData.verticalLineToRelative(2.0F);
            pathData.close();
            ImageVectorBuilder.addPath(builder, pathData.nodes, fill);
            FilledIcons.add = builder.build();
        }
    }
}
