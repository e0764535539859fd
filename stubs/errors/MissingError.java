package errors;

// Stands in for zxing's NotFoundException (renamed by the app build): an expected part is missing.
public final class MissingError extends Exception {
}
