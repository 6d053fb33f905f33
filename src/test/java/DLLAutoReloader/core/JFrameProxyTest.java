/*
 * These tests drive the JFrame$0 proxy class by evaluating Clojure source in namespace
 * DLLAutoReloader.core, so each proxy form yields an instance whose overridden methods look up a
 * function by method name in a per-instance map. The tests cover unmapped fall-through, argument
 * boxing and result conversion, replacing, merging and reading that map, exception propagation,
 * event-thread dispatch on a shown frame, and the failures caused by bad map values or a map that
 * was never set.
 */
package DLLAutoReloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BufferCapabilities;
import java.awt.Dimension;
import java.awt.ImageCapabilities;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

import DLLAutoReloader.core.proxy$javax.swing.JFrame$0;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.PersistentHashMap;
import clojure.lang.RT;

/** Drives the proxy class the way Clojure code in namespace DLLAutoReloader.core does. */
public class JFrameProxyTest
{
  /**
   * The var is resolved once and shared by all tests; load-string returns the value of the last
   * form it reads.
   */
  private static final IFn LOAD_STRING = RT.var("clojure.core", "load-string");

  private static Object eval(String src)
  {
    // The leading ns form makes later forms resolve init-proxy, update-proxy and proxy-mappings in
    // this namespace, and makes proxy forms produce the JFrame$0 class imported above.
    return LOAD_STRING.invoke("(ns DLLAutoReloader.core) " + src);
  }

  private static Object nth(Object coll, int i)
  {
    return RT.nth(coll, i);
  }

  @Test
  public void proxyLoadsThisClassAndActsAsJFrameWhenNothingIsMapped()
  {
    JFrame frame = (JFrame) eval("(proxy [javax.swing.JFrame] [\"t1\"])");
    // Identity of the class shows the proxy form produced the imported JFrame$0, so its casts in
    // later tests hold.
    assertSame(JFrame$0.class, frame.getClass());
    assertEquals("t1", frame.getTitle());
    frame.setSize(30, 40);
    assertEquals(new Dimension(30, 40), frame.getSize());
  }

  @Test
  public void mappedMethodGetsFrameAndBoxedArgumentsAndItsResultIsConverted()
  {
    // Each mapped function appends this and its arguments to an atom, which is returned with the
    // frame; the two-arity setSize mapping covers both overloads.
    Object pair = eval("(let [seen (atom [])]"
        + " [(proxy [javax.swing.JFrame] []"
        + "    (setSize ([d] (swap! seen conj [this d])) ([w h] (swap! seen conj [this w h])))"
        + "    (setResizable [b] (swap! seen conj [this b]))"
        + "    (repaint ([tm] (swap! seen conj [this tm])))"
        + "    (isUndecorated [] true)"
        + "    (getComponentCount [] 4294967297))"
        + "  seen])");
    JFrame frame = (JFrame) nth(pair, 0);
    Dimension d = new Dimension(5, 6);
    frame.setSize(3, 4);
    frame.setSize(d);
    frame.setResizable(false);
    frame.repaint(7L);
    // The int arguments 3 and 4 are expected as Long values, the boolean false as Boolean.FALSE,
    // and the long 7 as a Long.
    List<?> expected = Arrays.asList(
        Arrays.asList(frame, 3L, 4L),
        Arrays.asList(frame, d),
        Arrays.asList(frame, Boolean.FALSE),
        Arrays.asList(frame, 7L));
    assertEquals(expected, RT.var("clojure.core", "deref").invoke(nth(pair, 1)));
    assertTrue(frame.isUndecorated());
    // 4294967297 is 2^32 + 1, so narrowing it to the int return type keeps only the low 32 bits,
    // giving 1.
    assertEquals(1, frame.getComponentCount());
  }

  @Test
  public void initProxyReplacesTheWholeMap()
  {
    JFrame frame = (JFrame) eval("(proxy [javax.swing.JFrame] [\"real\"]"
        + " (getTitle [] \"mapped\") (getName [] \"old\"))");
    ((IFn) eval("(fn [f] (init-proxy f {\"getName\" (fn [this] \"new\")}))")).invoke(frame);
    assertEquals("new", frame.getName());
    // init-proxy dropped the getTitle mapping, so JFrame's own getTitle returns the constructor
    // title.
    assertEquals("real", frame.getTitle());
  }

  @Test
  public void updateProxyMergesIntoALiveFrame()
  {
    JFrame frame = (JFrame) eval("(doto (proxy [javax.swing.JFrame] [\"real\"]"
        + "   (getTitle [] \"old\")"
        + "   (getName [] (str \"x-\" (proxy-super getName)))"
        + "   (isUndecorated [] true))"
        + " (.setName \"n\"))");
    ((IFn) eval("(fn [f] (update-proxy f {\"getTitle\" (fn [this] \"new\") \"isUndecorated\" nil}))"))
        .invoke(frame);
    assertEquals("new", frame.getTitle());
    // The real getName returns "n", set by doto through the unmapped setName, and the mapping
    // prefixes it.
    assertEquals("x-n", frame.getName());
    // proxy-super puts the function back after its call through the nil entry.
    assertEquals("x-n", frame.getName());
    // A nil value in update-proxy's map leaves isUndecorated unmapped, so JFrame's default false
    // comes back.
    assertFalse(frame.isUndecorated());
  }

  @Test
  public void proxyMappingsReturnsTheLiveMap()
  {
    JFrame$0 frame = (JFrame$0) eval("(proxy [javax.swing.JFrame] [] (getTitle [] \"a\"))");
    IFn mappings = (IFn) eval("proxy-mappings");
    assertSame(frame.__getClojureFnMappings(), mappings.invoke(frame));
    ((IFn) eval("(fn [f] (update-proxy f {\"getName\" (fn [this] \"b\")}))")).invoke(frame);
    IPersistentMap now = (IPersistentMap) mappings.invoke(frame);
    assertSame(frame.__getClojureFnMappings(), now);
    // Two entries: getTitle survives the merge and getName is added.
    assertEquals(2, now.count());
    assertTrue(now.containsKey("getTitle") && now.containsKey("getName"));
  }

  @Test
  public void exceptionsFromMappedFunctionsReachTheCallerUnchanged()
  {
    // The thrown IOException is checked and undeclared by these Java methods, yet the caller must
    // receive the very same object.
    Object pair = eval("(let [e (java.io.IOException. \"boom\") thrower (fn [& _] (throw e))]"
        + " [(init-proxy (proxy [javax.swing.JFrame] [])"
        + "    {\"clone\" thrower \"createBufferStrategy\" thrower \"createVolatileImage\" thrower})"
        + "  e])");
    final JFrame$0 frame = (JFrame$0) nth(pair, 0);
    Object boom = nth(pair, 1);
    Runnable[] calls = {
      () -> frame.createBufferStrategy(2, new BufferCapabilities(
          new ImageCapabilities(false), new ImageCapabilities(false), null)),
      () -> frame.createVolatileImage(1, 1, new ImageCapabilities(false)),
      () -> frame.clone(),
    };
    for (Runnable call : calls) {
      try {
        call.run();
        fail("expected the mapped function's exception");
      } catch (Throwable t) {
        assertSame(boom, t);
      }
    }
  }

  @Test
  public void shownFrameCallsMappedFunctionsOnTheEventThread() throws Exception
  {
    Object pair = eval("(let [p (promise)]"
        + " [(proxy [javax.swing.JFrame] []"
        + "    (processWindowEvent [e]"
        + "      (when (= (.getID e) java.awt.event.WindowEvent/WINDOW_CLOSING)"
        + "        (deliver p [this (javax.swing.SwingUtilities/isEventDispatchThread)]))))"
        + "  p])");
    JFrame frame = (JFrame) nth(pair, 0);
    try {
      frame.setSize(100, 80);
      frame.setVisible(true);
      // Posting to the system queue means the closing event is dispatched on the event thread, not
      // the test thread.
      Toolkit.getDefaultToolkit().getSystemEventQueue()
          .postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      // With a 10000 ms timeout, deref returns null if nothing is delivered, failing the assertion
      // instead of hanging.
      Object seen = RT.var("clojure.core", "deref").invoke(nth(pair, 1), 10000L, null);
      assertEquals(Arrays.asList(frame, true), seen);
      // The mapping replaced processWindowEvent, so JFrame's handling of the close operation never
      // ran and the frame stays visible.
      assertTrue(frame.isShowing());
    } finally {
      // Disposing in finally releases the native window even when an assertion fails.
      frame.dispose();
    }
  }

  @Test
  public void errorPathsNamedByTheClass()
  {
    JFrame$0 frame = (JFrame$0) eval("(proxy [javax.swing.JFrame] [])");
    // Setting the map directly lets it hold values a proxy form would not produce.
    frame.__initClojureFnMappings((IPersistentMap) eval("{\"getTitle\" \"not a function\""
        + " \"isUndecorated\" (fn [this] nil) \"isResizable\" (fn [this] 1)}"));
    try {
      frame.getTitle();
      fail("a map value that is not a function");
    } catch (ClassCastException expected) {
    }
    try {
      // Unboxing nil into a boolean return throws NullPointerException.
      frame.isUndecorated();
      fail("nil from a boolean method");
    } catch (NullPointerException expected) {
    }
    try {
      // The result 1 is a Long, and casting it to Boolean fails.
      frame.isResizable();
      fail("a non-Boolean from a boolean method");
    } catch (ClassCastException expected) {
    }
    // A directly constructed instance never had its map set, so it stays null.
    JFrame$0 bare = new JFrame$0();
    try {
      bare.__updateClojureFnMappings(PersistentHashMap.EMPTY);
      fail("update before init");
    } catch (NullPointerException expected) {
    }
    assertNull(bare.__getClojureFnMappings());
  }
}
