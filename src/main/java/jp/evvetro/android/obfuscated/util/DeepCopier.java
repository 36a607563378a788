/*
 * Copies an object graph by writing it with Java serialization to bytes and reading it back.
 */
package jp.evvetro.android.obfuscated.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Deep copy by serializing and reading back.
 */
public final class DeepCopier {
    public static Object copy(Serializable source) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Every object reachable from source must be Serializable, or this throws
        // NotSerializableException.
        out.writeObject(source);
        // Closing flushes the stream before the bytes are taken.
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
