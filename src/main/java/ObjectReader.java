/*
 * Reads a tree of nested arrays from a resource. readObject opens a fresh in-memory stream over
 * the resource bytes, closing any earlier one. readObjectTree then reads a tag, a size and the
 * elements, recursing for arrays of arrays. Multi-byte values are little-endian. Every call shares
 * one static stream, so reads must not interleave, and bytesRead counts consumed bytes across all
 * reads without being reset.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class ObjectReader {
    static InputStream stream;
    private static int bytesRead;

    static Object readObject(int resId) {
        openStream(resId);
        return readObjectTree();
    }

    /**
     * Errors are swallowed and the result is always true. If loading throws, stream stays null,
     * and later reads return 0 through readByte's catch.
     */
    private static boolean openStream(int resId) {
        try {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            stream = new ByteArrayInputStream(GameUtil.loadBytes(resId, true));
        } catch (Exception e) {
            // ignore
        }
        return true;
    }

    private static int readByte() {
        // At end of stream read gives -1, which is returned as is. On an exception b stays 0. Only
        // non-negative results are counted.
        int b = 0;
        try {
            b = stream.read();
        } catch (Exception e) {
            // ignore
        }
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    private static int readShortValue() {
        return readLeShort();
    }

    private static int readLeShort() {
        // Low byte first: bytes 0x34 then 0x12 give 0x1234. The result is unsigned (0 to 65535),
        // and callers cast it to short when they need a signed value.
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    private static int readIntValue() {
        return readLeInt();
    }

    private static int readLeInt() {
        // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        return (readByte() & 0xFF)
               | ((readByte() & 0xFF) << 8)
               | ((readByte() & 0xFF) << 16)
               | ((readByte() & 0xFF) << 24);
    }

    // Tag byte: high nibble = element encoding, bit 3 = 16-bit size, low 3 bits = type.
    private static Object readObjectTree() {
        // Example: tag 0x2A has encoding 2 and bit 3 set, so a 16-bit size follows, and type 2, so
        // it is an int array read as full 32-bit values.
        Object result = null;

        int tag = readByte();
        int encoding = tag >> 4;
        int typeCode = tag & 0x07;

        int size;
        // Without bit 3 the size is a single byte, so at most 255 elements.
        if ((tag & 0x08) != 0) {
            size = readShortValue();
        } else {
            size = readByte();
        }

        switch (typeCode) {
            case 0: { // bytes
                byte[] buffer = new byte[size];
                for (int i = 0; i < size; i++) {
                    buffer[i] = (byte) readByte();
                }
                result = buffer;
                break;
            }
            case 1: { // shorts
                short[] buffer = new short[size];
                // Encoding 0 stores each short as one signed byte, sign-extended by the byte cast.
                // Other encodings read 16-bit values.
                if (encoding == 0) {
                    for (int i = 0; i < size; i++) {
                        buffer[i] = (byte) readByte();
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        buffer[i] = (short) readShortValue();
                    }
                }
                result = buffer;
                break;
            }
            case 2: { // ints
                int[] buffer = new int[size];
                // Encoding 0 reads signed bytes, encoding 1 reads signed 16-bit values, and any
                // higher encoding reads full 32-bit ints.
                if (encoding == 0) {
                    for (int i = 0; i < size; i++) {
                        buffer[i] = (byte) readByte();
                    }
                } else if (encoding == 1) {
                    for (int i = 0; i < size; i++) {
                        buffer[i] = (short) readShortValue();
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        buffer[i] = readIntValue();
                    }
                }
                result = buffer;
                break;
            }
            default: { // nested arrays
                Object[] buffer = null;
                byte[][] byte2d = null;
                short[][] short2d = null;
                short[][][] short3d = null;
                int[][] int2d = null;
                int[][][] int3d = null;
                byte[][][] byte3d = null;

                // Type codes 3 to 7 are containers. Their low two bits pick the leaf type, and 2
                // and 3 both mean int. Encoding 2 makes a 2-D array; any other encoding makes a
                // 3-D array whose children are containers too.
                int innerType = typeCode & 0x03;
                switch (innerType) {
                    case 0:
                        if (encoding == 2) {
                            byte2d = new byte[size][];
                            buffer = byte2d;
                        } else {
                            byte3d = new byte[size][][];
                            buffer = byte3d;
                        }
                        break;
                    case 1:
                        if (encoding == 2) {
                            short2d = new short[size][];
                            buffer = short2d;
                        } else {
                            short3d = new short[size][][];
                            buffer = short3d;
                        }
                        break;
                    default:
                        if (encoding == 2) {
                            int2d = new int[size][];
                            buffer = int2d;
                        } else {
                            int3d = new int[size][][];
                            buffer = int3d;
                        }
                        break;
                }

                for (int i = 0; i < size; i++) {
                    // Each child is a full tagged subtree. A child whose type does not match the
                    // array's element type raises ArrayStoreException here.
                    buffer[i] = readObjectTree();
                }

                result = buffer;
                break;
            }
        }

        return result;
    }
}
