/*
 * Boots the MIDlet in the headless MicroEmulator, waits until MarioCanvas is shown, then drives it
 * with key events and checks its fields for walking, jumping, crouching, blocking and landing.
 * Every read or write of the canvas goes through get, which queues a Supplier with callSerially
 * and blocks on a latch, so state is never seen mid-frame; call, waitFor, during, press and
 * release all build on it. backToStart resets the canvas before each test, and name ordering makes
 * zExit, which destroys the MIDlet, run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in the headless emulator. The emulator calls paint, and so update, on its event
 * thread; the tests touch the canvas only through callSerially, which runs on that thread too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest{

    /**
     * Set once by startMidlet and shared by every test, since the emulator starts only one MIDlet.
     */
    static MarioCanvas c;

    @BeforeClass
    public static void startMidlet() throws Throwable{
        System.setProperty("java.awt.headless","true");
        org.microemu.app.Headless.main(new String[]{"--device","org/microemu/device/large/device.xml","--appclassloader","system","Main"});
        // Polls for up to 20 seconds until the canvas exists and is shown, failing the class setup
        // otherwise.
        long end=System.currentTimeMillis()+20000;
        while(MarioCanvas.instance==null||!MarioCanvas.instance.isShown()){
            assertTrue("canvas shown",System.currentTimeMillis()<end);
            Thread.sleep(20);
        }
        c=MarioCanvas.instance;
    }

    /** Runs f between two frames and hands back its value, or throws what it threw. */
    static <T> T get(final Supplier<T> f) throws Throwable{
        // Slot 0 holds the value and slot 1 whatever was thrown; an array lets the lambda write
        // both.
        final Object[] result=new Object[2];
        final CountDownLatch done=new CountDownLatch(1);
        Display.getDisplay(Main.instance).callSerially(()->{
            try{
                result[0]=f.get();
            }catch(Throwable t){
                result[1]=t;
            }
            done.countDown();
        });
        // Fails if the event thread has not run the task within 10 seconds.
        assertTrue("event thread",done.await(10,TimeUnit.SECONDS));
        // Rethrowing on the test thread lets assertion errors raised inside f fail the test as
        // usual.
        if(result[1]!=null){
            throw (Throwable)result[1];
        }
        @SuppressWarnings("unchecked") T t=(T)result[0];
        return t;
    }

    static void call(final Runnable r) throws Throwable{
        get(()->{
            r.run();
            return null;
        });
    }

    static void waitFor(String what,Supplier<Boolean> condition) throws Throwable{
        long end=System.currentTimeMillis()+10000;
        // Each check runs between frames; polling goes on about every millisecond and fails after
        // 10 seconds.
        while(!get(condition)){
            assertTrue(what,System.currentTimeMillis()<end);
            Thread.sleep(1);
        }
    }

    /** Runs check between frames for ms milliseconds. */
    static void during(long ms,Runnable check) throws Throwable{
        final long end=System.currentTimeMillis()+ms;
        // The check runs on every poll until ms have passed, so any assertion it makes fails the
        // test at once.
        waitFor("",()->{
            check.run();
            return System.currentTimeMillis()>end;
        });
    }

    static void press(int action) throws Throwable{
        // getKeyCode turns the game action into the key code the canvas receives.
        call(()->c.keyPressed(c.getKeyCode(action)));
    }

    static void release() throws Throwable{
        // Key code 0 is the same release backToStart sends to clear any held key.
        call(()->c.keyReleased(0));
    }

    /** The constructor's start values, with the layers and the sprite placed again. */
    @Before
    public void backToStart() throws Throwable{
        // The whole reset runs in one callSerially, so no frame sees a half-reset canvas.
        call(()->{
            c.keyReleased(0);
            c.mapX=0;
            c.mapY=-160;
            c.spriteX=80;
            c.spriteY=254;
            c.facing=2;
            c.mode=1;
            c.active=1;
            c.modeTimer=0;
            c.fallSteps=0;
            c.jumpTimer=0;
            c.descentTimer=37;
            c.jumping=0;
            c.grounded=1;
            // Layers and sprite are placed at the reset mapX, mapY, spriteX and spriteY so their
            // drawn positions match the fields.
            for(int i=0;i<3;i++){
                c.layers[i].setPosition(c.mapX,c.mapY);
            }
            c.sprite.setPosition(c.spriteX,c.spriteY);
        });
    }

    @Test
    public void start() throws Throwable{
        Display display=Display.getDisplay(Main.instance);
        assertSame(c,display.getCurrent());
        assertEquals(1,c.layers[0].getCell(5,14));
        assertEquals(0,c.layers[0].getCell(5,13));
        assertEquals(1,c.layers[1].getCell(12,13));
        assertEquals(1,c.layers[2].getCell(30,27));
        // A second startApp must leave the same canvas current.
        Main.instance.startApp();
        assertSame(c,display.getCurrent());
    }

    @Test
    public void walk() throws Throwable{
        press(Canvas.RIGHT);
        // Once the sprite reaches x 100 (within 2) the map scrolls instead, so mapX dropping below
        // -20 shows scrolling.
        waitFor("map scrolls",()->c.mapX<-20);
        call(()->{
            assertTrue(Math.abs(c.spriteX-100)<=2);
            assertTrue(c.sprite.getFrame()<=6);
            assertEquals(2,c.facing);
        });
        press(Canvas.LEFT);
        // Walking left must never push mapX above 0 and ends with the sprite at x 0 facing left;
        // it then stays there for 100 ms.
        waitFor("stops at x 0",()->{
            assertTrue(c.mapX<=0);
            return c.spriteX==0&&c.facing==1;
        });
        during(100,()->assertEquals(0,c.spriteX));
    }

    @Test
    public void jump() throws Throwable{
        press(Canvas.UP);
        waitFor("in the air",()->c.mode==2);
        // Tracks the smallest spriteY, the jump's peak; it must come out at 217 (254 - 37) within
        // 4.
        final int[] top={254};
        waitFor("landed",()->{
            top[0]=Math.min(top[0],c.spriteY);
            // Until landing, the sprite must show frame 9.
            assertTrue(c.mode==1||c.sprite.getFrame()==9);
            return c.mode==1;
        });
        assertEquals(254-37,top[0],4);
        during(200,()->{
            assertEquals(1,c.mode);
            assertTrue(c.spriteY>=253);
        });
    }

    @Test
    public void crouch() throws Throwable{
        press(Canvas.DOWN);
        waitFor("crouching",()->c.sprite.getFrame()==7);
        release();
        waitFor("standing",()->c.sprite.getFrame()==8);
    }

    @Test
    public void blockingAndLanding() throws Throwable{
        press(Canvas.RIGHT);
        // spriteX + 28 - mapX must reach 478 and then hold at 480 within 2 for 200 ms while the
        // sprite stays near x 100.
        waitFor("against the first step",()->c.spriteX+28-c.mapX>=478);
        during(200,()->{
            assertEquals(480,c.spriteX+28-c.mapX,2);
            assertTrue(Math.abs(c.spriteX-100)<=2);
        });
        backToStart();
        call(()->{
            // Starting 54 pixels above the ground line of 254 with right held, active must drop to
            // 0 and x stay fixed until landing at 254 within 1.
            c.spriteY=200;
            c.keyPressed(c.getKeyCode(Canvas.RIGHT));
        });
        waitFor("falling",()->c.active==0);
        final int x=get(()->c.spriteX);
        waitFor("landed",()->{
            assertTrue(c.active==1||c.spriteX==x);
            return c.active==1;
        });
        assertEquals(254,(int)get(()->c.spriteY),1);
    }

    @Test
    public void hop() throws Throwable{
        // Jump on a frame with no gravity step (modeTimer 0) and press right an odd number of
        // frames before landing, so that the air steps of 1 leave x odd.
        waitFor("standing",()->{
            // This supplier runs on the event thread, so the key press lands on a frame whose
            // modeTimer is 0.
            if(c.modeTimer==0){
                c.keyPressed(c.getKeyCode(Canvas.UP));
                return true;
            }
            return false;
        });
        waitFor("late in the fall",()->{
            if(c.mode==2&&c.jumping==0&&c.descentTimer<20&&c.descentTimer%2==1){
                c.keyPressed(c.getKeyCode(Canvas.RIGHT));
                return true;
            }
            return false;
        });
        waitFor("landed",()->{
            if(c.mode==1){
                c.keyReleased(0);
                return true;
            }
            return false;
        });
        // From an odd x, walking right must still bring the sprite to 100 within 2 when the map
        // starts scrolling or x passes 150.
        assertEquals("landed at an odd x",1,get(()->c.spriteX)%2);
        press(Canvas.RIGHT);
        waitFor("map scrolls",()->c.mapX<0||c.spriteX>150);
        call(()->assertEquals(100,c.spriteX,2));
    }

    @Test
    public void zExit() throws Throwable{
        Main.instance.destroyApp(true);
        long end=System.currentTimeMillis()+10000;
        // Polls for up to 10 seconds until MIDletBridge no longer reports this MIDlet, then the
        // canvas must not be the current display.
        while(MIDletBridge.getCurrentMIDlet()==Main.instance){
            assertTrue("MIDlet ended",System.currentTimeMillis()<end);
            Thread.sleep(20);
        }
        assertNotSame(c,Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }
}
