/**
 * Holds values in insertion order on a singly linked list with a separate read cursor: add appends
 * at tail, next walks the cursor forward, rewind resets it to head, and discard drops the head
 * node.
 */
final class LinkedQueue {

    final void add(Object value) {
        Node node = new Node();
        node.value = value;
        if(head == null) {
            tail = node;
            cursor = node;
            head = node;
            return;
        } else {
            tail.next = node;
            tail = node;
            return;
        }
    }

    /**
     * Call only while hasNext() is true; a null cursor makes node.next throw.
     */
    final Object next() {
        Node node = cursor;
        cursor = node.next;
        return node.value;
    }

    final void discard() {
        head = head.next;
    }

    final void rewind() {
        cursor = head;
    }

    final boolean hasNext() {
        return cursor != null;
    }

    Node head;
    Node tail;
    Node cursor;

    LinkedQueue() {
        head = null;
        tail = null;
        cursor = null;
    }
}
