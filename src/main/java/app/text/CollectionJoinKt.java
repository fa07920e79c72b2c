/*
 * Joins list elements into one string, with defaults chosen by a bit mask, and throws
 * UnsupportedOperationException on request.
 */
package app.text;

import lambdas.ItemTransform;

import java.util.List;

public abstract class CollectionJoinKt {

    public static String joinToString(List list, String separator,
                                      ItemTransform transform, int mask) {
        // Bit 1 replaces the given separator with ", " and bit 32 drops the transform, whatever
        // was passed.
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }

        StringBuilder builder = new StringBuilder();

        builder.append("");
        int size = list.size();
        int count = 0;

        for (int index = 0; index < size; index++) {
            Object item = list.get(index);
            ++count;
            // The separator goes before every element but the first, so [1, "a", null] with mask 1
            // gives "1, a, null"; an empty list gives an empty string.
            if (count > 1) {
                builder.append(separator);
            }

            if (transform != null) {
                // The transform's result must be a CharSequence or the cast throws.
                builder.append((CharSequence) transform.invoke(item));
            } else {
                boolean isText = item instanceof CharSequence;
                boolean appendAsText = false;
                if (item == null || isText) {
                    appendAsText = true;
                }

                if (appendAsText) {
                    // A null element appends the text null.
                    builder.append((CharSequence) item);
                } else if (item instanceof Character) {
                    builder.append(((Character) item).charValue());
                } else {
                    builder.append(String.valueOf(item));
                }
            }
        }

        builder.append("");
        return builder.toString();
    }

    public static final void throwUnsupported(String string) {
        throw new UnsupportedOperationException(string);
    }
}
