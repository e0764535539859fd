package serialization;

// Stands in for Firebase encoders' ObjectEncoder: the encoder of one object type.
public interface ObjectEncoder extends Encoder {
}
