package serialization;

import java.io.IOException;

import protoencoding.EncodingContext;

// Stands in for Firebase encoders' Encoder: writes one value to a context.
public interface Encoder {

    void encode(Object value, EncodingContext context) throws IOException;

}
