package strings;

// Stands in for a kotlin string-building helper (renamed by the app build): appends the parts.
public final class TextConcat {

    public static String joinTo(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

}
