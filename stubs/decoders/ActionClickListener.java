package decoders;

import errors.MissingError;

// Stands in for zxing's RSS expanded FieldParser (renamed by the app build). No application
// identifier table is kept here: a field's text is passed on as it is, and an empty one gives null.
public final class ActionClickListener {

    public static String parseFields(String raw) throws MissingError {
        return raw.isEmpty() ? null : raw;
    }

}
