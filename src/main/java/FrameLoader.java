/**
 * Builds three animation sequences for a numbered slot. loadSequence takes a fixed first and last
 * resource id from the slot's table, plus one random middle id. loadFrames then parses each
 * resource's header and frame records into frameCounts, frameRates and frames, replacing the
 * earlier arrays. Bytes come from rawData when they are present there, indexed by id minus
 * dataOffset, and from loadBytes otherwise. Parsing moves the inherited readPos cursor and
 * finishes with endRead. totalSize keeps growing across calls.
 */
final class FrameLoader extends GameUtil {
    int sequenceCount;
    int totalSize;
    int[] frameCounts;
    int[] frameRates;
    FrameData[][] frames;

    /**
     * Each table needs at least four entries, because loadSequence reads index 3 as the fixed last
     * id.
     */
    int[] seq1, seq2, seq3, seq4, seq5;
    int[] seq6, seq7, seq8, seq9, seq10;
    int[] seq11, seq12, seq13, seq14, seq15;
    int[] seq16, seq17, seq18, seq19, seq20;

    public byte[][] rawData;
    public int dataOffset;

    /**
     * Slots 1 to 20 map to seq1 through seq20. Any other value returns without loading and keeps
     * the earlier arrays.
     */
    final void loadSequence(int seqIndex) {
        switch (seqIndex) {
            case 1:
                loadFrames(pickRandomIndices(seq1, 3, seq1[0], seq1[3]), 3);
                return;
            case 2:
                loadFrames(pickRandomIndices(seq2, 3, seq2[0], seq2[3]), 3);
                return;
            case 3:
                loadFrames(pickRandomIndices(seq3, 3, seq3[0], seq3[3]), 3);
                return;
            case 4:
                loadFrames(pickRandomIndices(seq4, 3, seq4[0], seq4[3]), 3);
                return;
            case 5:
                loadFrames(pickRandomIndices(seq5, 3, seq5[0], seq5[3]), 3);
                return;
            case 6:
                loadFrames(pickRandomIndices(seq6, 3, seq6[0], seq6[3]), 3);
                return;
            case 7:
                loadFrames(pickRandomIndices(seq7, 3, seq7[0], seq7[3]), 3);
                return;
            case 8:
                loadFrames(pickRandomIndices(seq8, 3, seq8[0], seq8[3]), 3);
                return;
            case 9:
                loadFrames(pickRandomIndices(seq9, 3, seq9[0], seq9[3]), 3);
                return;
            case 10:
                loadFrames(pickRandomIndices(seq10, 3, seq10[0], seq10[3]), 3);
                return;
            case 11:
                loadFrames(pickRandomIndices(seq11, 3, seq11[0], seq11[3]), 3);
                return;
            case 12:
                loadFrames(pickRandomIndices(seq12, 3, seq12[0], seq12[3]), 3);
                return;
            case 13:
                loadFrames(pickRandomIndices(seq13, 3, seq13[0], seq13[3]), 3);
                return;
            case 14:
                loadFrames(pickRandomIndices(seq14, 3, seq14[0], seq14[3]), 3);
                return;
            case 15:
                loadFrames(pickRandomIndices(seq15, 3, seq15[0], seq15[3]), 3);
                return;
            case 16:
                loadFrames(pickRandomIndices(seq16, 3, seq16[0], seq16[3]), 3);
                return;
            case 17:
                loadFrames(pickRandomIndices(seq17, 3, seq17[0], seq17[3]), 3);
                return;
            case 18:
                loadFrames(pickRandomIndices(seq18, 3, seq18[0], seq18[3]), 3);
                return;
            case 19:
                loadFrames(pickRandomIndices(seq19, 3, seq19[0], seq19[3]), 3);
                return;
            case 20:
                loadFrames(pickRandomIndices(seq20, 3, seq20[0], seq20[3]), 3);
                return;
        }
    }

    // Keeps first and last fixed and fills the middle with distinct random picks from source.
    private static int[] pickRandomIndices(int[] source, int count, int first, int last) {
        // With count 3 the result holds first, one random middle entry and last. The source must
        // contain a value different from both ends, or the loop keeps drawing.
        int srcLen = source.length;
        int n = (count > srcLen) ? srcLen : count;
        int[] result = new int[n];

        for (int i = 0; i < n; i++) {
            result[i] = -1;
        }
        // Example: source {10, 11, 12, 13} gives {10, -1, 13}. A draw of 12 gives {10, 12, 13},
        // while a draw of 10 or 13 is rejected and drawn again.
        result[0] = first;
        result[n - 1] = last;

        int filled = 1;
        do {
            int conflicts = 0;
            int pick = random(srcLen);
            // A pick is accepted only if it differs from every slot, including the -1
            // placeholders, so it cannot repeat first, last or an earlier pick.
            for (int j = 0; j < n; j++) {
                if (result[j] != source[pick]) conflicts++;
            }
            if (conflicts == n) {
                result[filled++] = source[pick];
            }
        } while (filled != n - 1);

        return result;
    }

    private void loadFrames(int[] indices, int count) {
        frameCounts = new int[count];
        frameRates = new int[count];
        frames = new FrameData[count][];

        for (int i = 0; i < count; i++) {
            byte[] frameData;

            // A preloaded slot is used only when rawData exists and its entry for this id is
            // non-null; otherwise the resource is loaded.
            if (rawData != null && rawData[indices[i] - dataOffset] != null) {
                frameData = rawData[indices[i] - dataOffset];
            } else {
                frameData = loadBytes(indices[i], false);
            }

            // Header layout: frame count as a byte at offset 0, rate as an int at offset 36, frame
            // records from offset 50. Each record is one byte followed by seven ints, read in
            // field order.
            readPos = 0;
            frameCounts[i] = readByte(frameData);
            readPos = 36;
            frameRates[i] = readInt(frameData);
            frames[i] = new FrameData[frameCounts[i]];
            readPos = 50;

            for (int j = 0; j < frameCounts[i]; j++) {
                frames[i][j] = new FrameData();
                frames[i][j].kind = readByte(frameData);
                frames[i][j].duration = readInt(frameData);
                frames[i][j].srcX = readInt(frameData);
                frames[i][j].srcY = readInt(frameData);
                frames[i][j].width = readInt(frameData);
                frames[i][j].height = readInt(frameData);
                frames[i][j].dstX = readInt(frameData);
                frames[i][j].dstY = readInt(frameData);
            }

            // totalSize is not cleared here, so it adds up the rates of every sequence loaded so
            // far.
            totalSize += frameRates[i];
        }

        // endRead runs once, after all three resources are parsed.
        endRead();
    }
}
