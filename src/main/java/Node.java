/**
 * Singly linked list cell holding one object and the next cell.
 */
final class Node {
    Object value = null;
    Node next = null;        // 下一个节点的引用
}
