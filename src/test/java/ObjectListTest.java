/*
 * Tests the doubly linked ObjectList and its movable current cursor, using StubActor nodes whose x
 * holds their insertion index. listOf builds the list, order reads the x values from head to tail
 * as a string, and mark sets status -1 on the actors named by digits. The loops then remove marked
 * actors the way the screens' update loops do.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectListTest
{
    private static ObjectList listOf(int n)
    {
        ObjectList list = new ObjectList();
        for (int i = 0; i < n; i++)
            list.add(new StubActor(i, 0));
        return list;
    }

    private static String order(ObjectList list)
    {
        StringBuffer sb = new StringBuffer();
        for (Actor a = list.head; a != null; a = a.next)
            sb.append(a.x);
        return sb.toString();
    }

    private static void mark(ObjectList list, String dead)
    {
        // The character '0' + x matches a single digit, which is enough because x runs only from 0
        // to 4 here.
        for (Actor a = list.head; a != null; a = a.next)
            if (dead.indexOf((char) ('0' + a.x)) >= 0)
                a.status = -1;
    }

    /** The screens' forward loop (SceneHost.update): removal leaves the cursor on the next actor. */
    @Test
    public void forwardLoopRemovesMarkedActorsAndStopsAtTail()
    {
        ObjectList list = listOf(5);
        mark(list, "024");
        list.rewind();
        while (null != list.current)
        {
            if (-1 == list.current.status)
            {
                list.removeCurrent();
            }
            else
            {
                // Checking for the tail before next() keeps the cursor on the last live actor:
                // with 0, 2 and 4 removed from 0 to 4, the list ends as 1, 3 with current on tail
                // 3.
                if (list.current == list.tail)
                    break;
                list.next();
            }
        }
        assertEquals("13", order(list));
        assertEquals(2, list.count);
        assertSame(list.tail, list.current);
        assertEquals(3, list.tail.x);
        assertNull(list.tail.next);
        assertNull(list.head.prev);
    }

    /** GameScene's backward loop: removing the tail must leave the cursor on the previous actor. */
    @Test
    public void backwardLoopRemovesTailAndEndsAtHead()
    {
        ObjectList list = listOf(5);
        // Marks 1, 3 and 4: removing tail 4 moves the cursor back to 3, which is removed in turn,
        // so the loop stops at head 0 with 0 and 2 left.
        mark(list, "134");
        list.moveLast();
        while (null != list.current)
        {
            if (-1 == list.current.status)
            {
                list.removeCurrent();
            }
            else
            {
                if (list.current == list.head)
                    break;
                list.movePrev();
            }
        }
        assertEquals("02", order(list));
        assertEquals(2, list.count);
        assertSame(list.head, list.current);
        assertEquals(2, list.tail.x);
    }

    @Test
    public void removingTheLastActorEmptiesTheList()
    {
        ObjectList list = listOf(1);
        list.rewind();
        list.removeCurrent();
        assertNull(list.current);
        assertNull(list.head);
        assertNull(list.tail);
        assertEquals(0, list.count);
        list.add(new StubActor(7, 0));
        assertSame(list.head, list.tail);
    }
}
