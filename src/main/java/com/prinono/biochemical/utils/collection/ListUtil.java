/*
 * Makes a deep copy of a list by writing it to an in-memory byte array with Java object
 * serialization and reading it back. The copy shares no element objects with the source.
 */
package com.prinono.biochemical.utils.collection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class ListUtil {
    public static <T> List<T> deepCopy(List<T> list) throws IOException, ClassNotFoundException {
        //将对象写到流里
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        // Throws NotSerializableException, which is an IOException, if the list or any element is
        // not Serializable.
        objectOutputStream.writeObject(list);
        //从流里读出来
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

        return (List<T>) objectInputStream.readObject();
    }
}
