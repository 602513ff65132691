/*
 * readMap and writeMap work as a pair: readMap restores whatever writeMap stored with
 * ObjectOutputStream, and every failure becomes null on reading or a printed trace on writing.
 */
package app.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Stores a Map in a file with Java serialization.
 */
public class MapSerializer {

    /**
     * Returns null when the file is missing, empty or does not hold a serialized Map.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> readMap(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Only the cast to Map is checked at run time; K and V are erased, so wrong entry
            // types fail later, where the entries are used.
            return (Map<K, V>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the file's content with the map. A failed write is printed and leaves no error to
     * the caller.
     */
    public static void writeMap(Map map, File file) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Every key and value must be Serializable, or the write fails and the failure is only
            // printed.
            out.writeObject(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
