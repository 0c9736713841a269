/**
 * Doubly linked list of Actors with one cursor, current. removeCurrent leaves current on the
 * following actor, or on the previous one when the tail was removed, so forward and backward
 * loops both go on without stepping.
 */
public final class ObjectList
{
    Actor head;
    Actor tail;
    Actor current;
    int count;

    /** Adds a at the tail; null, which GameplayScreen2.createEntity returns for no actor, adds nothing. */
    final void add(Actor a)
    {
        if (null == a)
            return;
        a.next = null;
        a.prev = tail;
        if (null == tail)
            head = a;
        else
            tail.next = a;
        tail = a;
        count++;
    }

    final void clear()
    {
        head = null;
        tail = null;
        current = null;
        count = 0;
    }

    final void rewind()
    {
        current = head;
    }

    final void moveLast()
    {
        current = tail;
    }

    final void next()
    {
        current = current.next;
    }

    final void movePrev()
    {
        current = current.prev;
    }

    final void removeCurrent()
    {
        Actor a = current;
        unlink(a);
        current = (null != a.next) ? a.next : a.prev;
        a.next = null;
        a.prev = null;
    }

    final void moveToFront(Actor a)
    {
        unlink(a);
        a.prev = null;
        a.next = head;
        if (null == head)
            tail = a;
        else
            head.prev = a;
        head = a;
        count++;
        current = a;
    }

    private void unlink(Actor a)
    {
        if (null == a.prev)
            head = a.next;
        else
            a.prev.next = a.next;
        if (null == a.next)
            tail = a.prev;
        else
            a.next.prev = a.prev;
        count--;
    }
}
