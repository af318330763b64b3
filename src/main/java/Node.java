// One node of the widget tree that GameState.nodes holds, 250 of them, addressed by id through
// GameLogic2.toNodeIndex.
public class Node {
    public int id;
    public int typeId;
    public int parent;
    public int kind;
    public int state;
    public int flags;
    public int renderFlags;
    public int priority;
    public int x;
    public int y;
    public int width;
    public int height;
    public int timestamp;
    public int timeout;
    public boolean removed;
    public String name;
    public int[] children;
    public int childCount;
    // 37 ints of position, motion and limits.
    public int[] physics;
    public int[] valueTable;
    public int[] values;
    public int valueCount;
    public int[] maskData;
    public int maskLen;
    public int[] attributes;
    public int[] keyBinding;
}
