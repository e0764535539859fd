package protoencoding;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import serialization.ObjectEncoder;

// Stands in for Firebase's ProtobufDataEncoderContext: where encoders write, with the encoders of
// objects and of values by type and the encoder used for types without one.
public final class EncodingContext {

    public final ByteArrayOutputStream output;
    public final HashMap objectEncoders;
    public final HashMap valueEncoders;
    public final ObjectEncoder fallback;

    public EncodingContext(ByteArrayOutputStream output, HashMap objectEncoders, HashMap valueEncoders, ObjectEncoder fallback) {
        this.output = output;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
    }

}
