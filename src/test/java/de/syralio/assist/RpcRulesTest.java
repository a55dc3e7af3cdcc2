/*
 * Pins down the rules the locating service's server work relies on. The parser test feeds
 * hand-written JSON to each answer class, and requires() checks that dropping any required key
 * throws. Another test checks receiver equality and the ordering of device positions built from
 * parcels. The last two drive a service: one feeds it status codes through onStateChanged and
 * reads the events via kinds(), and the other pushes login errors and reply messages in and
 * watches which SERVER, CONNECTION and LOST_INTERNET_CONNECTION events come out.
 */
package de.syralio.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;

import de.syralio.assist.demo.R;
import de.syralio.assist.io.ResultSender;
import de.syralio.assist.io.event.EventDispatcher;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.io.net.rpc.DeviceLogin;
import de.syralio.assist.io.net.rpc.DevicePing;
import de.syralio.assist.io.net.rpc.DevicePosition;
import de.syralio.assist.io.net.rpc.LoginRpc;
import de.syralio.assist.io.net.rpc.Params;
import de.syralio.assist.io.net.rpc.SingleChirp;
import de.syralio.assist.io.net.rpc.result.BeliefImpl;
import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;
import de.syralio.assist.io.net.rpc.result.Installation;
import de.syralio.assist.io.net.rpc.result.PositionImpl;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.a.a.c;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the server jobs rest on: the answers' parsers, the service's status codes and its error classification. */
@RunWith(RobolectricTestRunner.class)
public class RpcRulesTest {

    /**
     * Lets constructors such as DeviceLogin::new, and lambdas, be passed to requires().
     */
    interface Parser {
        Object parse(JSONObject json) throws JSONException;
    }

    /** full parses; without any one of the required keys it throws. */
    static void requires(Parser parser, String full, String... keys) throws JSONException {
        // The complete object must parse, or the removals below would prove nothing.
        parser.parse(new JSONObject(full));
        for (String key : keys) {
            // A fresh copy for each key, so exactly one key is missing at a time.
            JSONObject json = new JSONObject(full);
            json.remove(key);
            try {
                parser.parse(json);
                // fail throws an AssertionError, which the catch below does not take, so a parse
                // that succeeds fails the test.
                fail(key + " is required");
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void parsersNeedTheirKeysAndFillTheOptionalOnes() throws Exception {
        // org.json accepts unquoted keys and values, which keeps these fixtures short.
        String chirp = "{startFrequency:1,endFrequency:2,duration:.1,amplitude:.5,freqDiff:1,minFreq:1,maxFreq:2,checkInterval:2,mode:0}";
        requires(DeviceLogin::new, "{status:0,userId:u,serverUrl:'http://h:1',slotId:3,connectionTimeout:3000}",
                "status", "userId", "serverUrl", "slotId", "connectionTimeout");
        // An explicit null for chirpParams leaves no params, and a missing description reads as
        // the empty string.
        DeviceLogin login = new DeviceLogin(new JSONObject("{status:3,userId:u,serverUrl:s,slotId:4,connectionTimeout:9,chirpParams:null}"));
        assertEquals("", login.getDescription());
        assertNull(login.getChirpParams());
        assertEquals(3, login.getStatus());
        login = new DeviceLogin(new JSONObject("{status:0,userId:u,serverUrl:s,slotId:4,connectionTimeout:9,description:d,chirpParams:" + chirp + "}"));
        assertEquals("d", login.getDescription());
        assertEquals(1.0, login.getChirpParams().getStartFrequency(), 0);

        requires(DevicePing::new, "{status:1,slotId:4}", "status", "slotId");
        requires(SingleChirp::new, "{status:0,count:2,interval:.5}", "status", "count", "interval");
        requires(Params::new, "{status:1}", "status");
        assertNull(new Params(new JSONObject("{status:1}")).getChirpParams());
        assertEquals(2.0, new Params(new JSONObject("{status:2,chirpParams:" + chirp + "}")).getChirpParams().getEndFrequency(), 0);

        // A context needs only status; belief and extension are optional.
        requires(DeviceContextImpl::new, "{status:0,belief:{},extension:{a:1}}", "status");
        // Status 0 is valid, and every missing part comes back null.
        DeviceContextImpl context = new DeviceContextImpl(new JSONObject("{status:0}"));
        assertTrue(context.isValid());
        assertNull(context.getBelief());
        assertNull(context.getExtension());
        assertNull(context.getPosition());
        // Status 2 is not valid, but the parts still parse; the position's longitude is its y, 2.0
        // here.
        context = new DeviceContextImpl(new JSONObject("{status:2,belief:{position:{x:1,y:2,z:3}},extension:{a:1}}"));
        assertFalse(context.isValid());
        assertEquals(2.0, context.getPosition().getLongitude(), 0);
        assertEquals(1, context.getExtension().getInt("a"));

        BeliefImpl belief = new BeliefImpl(new JSONObject("{}"));
        assertTrue(belief.getPosition() == null && !belief.isMuted() && belief.getReceived() == null);
        // getSpeed returns sigma, 0.4 here, and received maps receiver names to values.
        belief = new BeliefImpl(new JSONObject("{muted:1,beliefTime:4.5,received:{R1:.7},position:{x:1,y:2,z:3,sigma:.4}}"));
        assertTrue(belief.isMuted());
        assertEquals(4.5, belief.getBeliefTime(), 0);
        assertEquals(0.7, belief.getReceived().getDouble("R1"), 0);
        assertEquals(0.4, belief.getPosition().getSpeed(), 0);
        // Only muted:1 counts as muted; 2 does not.
        assertFalse(new BeliefImpl(new JSONObject("{muted:2}")).isMuted());
        // A position needs x, y and z, inside a belief and in a ReceiverImpl alike.
        requires(json -> new BeliefImpl(new JSONObject().put("position", json)), "{x:1,y:2,z:3}", "x", "y", "z");
        requires(json -> new ReceiverImpl("R9", json), "{x:1,y:2,z:3}", "x", "y", "z");

        // Without an installation object, every field keeps its default: 0 coordinates, no map and
        // no camera.
        Installation none = new Installation(new JSONObject("{status:0}"));
        assertTrue(none.getLat() == 0 && none.getMap() == null && none.getCamera() == null);
        Installation full = new Installation(new JSONObject("{installation:{origin:{lat:48,lng:7},camera:{zoom:19,bearing:30},"
                + "map:{origin:{lat:48.1,lng:7.1},scale:{width:.05,height:.06},rotation:10,URL:'http://H/Map.PNG'}}}"));
        assertEquals(7.0, full.getLng(), 0);
        assertEquals(30.0, full.getCamera().bearing, 0);
        // The camera has no lat key, so its lat stays 0 while zoom and bearing are read.
        assertEquals(0.0, full.getCamera().lat, 0);
        assertEquals("http://H/Map.PNG", full.getMap().url);
        assertEquals(0.06, full.getMap().height, 0);
        // an origin without lng is not taken; a camera without zoom stops the parse before the map
        Installation partial = new Installation(new JSONObject("{installation:{origin:{lat:48},camera:{bearing:3},map:{rotation:1}}}"));
        assertTrue(partial.getLat() == 0 && partial.getCamera() != null && partial.getMap() == null);
    }

    /** A device position as a parcel brings it: the position with time t, then its own fields. */
    static DevicePosition devicePosition(double t) throws Exception {
        Parcel parcel = Parcel.obtain();
        // The position with its t comes first; as the sort test shows, that t comes back as
        // getAccuracy.
        new PositionImpl(new JSONObject("{x:1,y:2,z:3,t:" + t + "}")).writeToParcel(parcel, 0);
        parcel.writeString("label");
        parcel.writeString("source");
        parcel.writeInt(4);
        parcel.writeLong(5);
        for (int i = 0; i < 3; i++) parcel.writeDouble(0);
        // Rewind so that CREATOR reads from the start.
        parcel.setDataPosition(0);
        return (DevicePosition) DevicePosition.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void receiversMatchByNameAndDevicePositionsSortByTime() throws Exception {
        ReceiverImpl r1 = new ReceiverImpl("R1", new JSONObject("{x:1,y:2,z:3}"));
        assertFalse(r1.equals(null) || r1.equals("R1"));
        // The same name with different coordinates collapses to one set entry, so equality and
        // hashing go by the name alone.
        assertEquals(1, new HashSet<>(Arrays.asList(r1, new ReceiverImpl("R1", new JSONObject("{x:4,y:5,z:6}")))).size());

        List<DevicePosition> positions = new ArrayList<>();
        for (double t : new double[]{3, 1, 2, 1}) positions.add(devicePosition(t));
        // Sorting by time turns 3, 1, 2, 1 into 1, 1, 2, 3, and equal times compare as 0.
        Collections.sort(positions);
        assertEquals("[1.0, 1.0, 2.0, 3.0]", Arrays.toString(positions.stream().map(p -> p.getAccuracy()).toArray()));
        assertEquals(0, positions.get(0).compareTo(positions.get(1)));
    }

    @Test
    public void statusCodesActOnlyWhenTheStatusChanges() throws Exception {
        AppHost host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        try {
            // Slot "1" shows the first login has finished.
            assertTrue(host.runUntil(() -> host.text(R.id.slotID).equals("1"), 15000));
            host.activity.getLocatingController().pause(); // no more getContext status 0 from the locate poll
            // Lets anything already under way settle before events are recorded.
            host.run(700);
            List<ServiceEvent> events = host.recordEvents();
            // Of the five calls, only the two changes act. 0→1 asks for the chirp parameters (one
            // PARAMS event), and 1→0 sends STATUS/0. The first 0, which matches the status already
            // held, and the repeated 1 and 0 do nothing.
            host.service.onStateChanged(0);
            host.service.onStateChanged(1); // status 1 with audio: the chirp parameters again
            host.service.onStateChanged(1);
            host.service.onStateChanged(0);
            host.service.onStateChanged(0);
            host.run(1000);
            assertEquals("[PARAMS/0]", kinds(events, ServiceEvent.EventType.PARAMS));
            assertEquals("[STATUS/0]", kinds(events, ServiceEvent.EventType.STATUS));

            events.clear();
            host.service.onStateChanged(3); // log in again, here as the second device of the site
            assertTrue(host.runUntil(() -> host.text(R.id.slotID).equals("2"), 5000));
            // One login gives a single CONNECTION/0.
            assertTrue(kinds(events, ServiceEvent.EventType.CONNECTION).equals("[CONNECTION/0]"));

            host.activity.getLocatingController().pause();
            host.run(700);
            events.clear();
            // The second 2 is a repeat and is ignored; the STATUS/0 after the new login counts as
            // a change from 2.
            host.service.onStateChanged(2);
            host.service.onStateChanged(2);
            // a login with a fresh audio session; its status 0 is a change again
            assertTrue(host.runUntil(() -> kinds(events, ServiceEvent.EventType.STATUS).equals("[STATUS/2, STATUS/0]"), 5000));
            host.run(5500); // once logged in, the login is not repeated
            assertEquals("[CONNECTION/0]", kinds(events, ServiceEvent.EventType.CONNECTION));
        } finally {
            host.stop();
        }
    }

    /**
     * Lists the events of the given types in arrival order as TYPE/code; a STATUS event with code
     * 0 becomes "STATUS/0".
     */
    static String kinds(List<ServiceEvent> events, ServiceEvent.EventType... types) {
        List<String> found = new ArrayList<>();
        for (ServiceEvent event : events) {
            for (ServiceEvent.EventType type : types) {
                if (event.getType() == type) {
                    found.add(type + "/" + event.getCode());
                }
            }
        }
        return found.toString();
    }

    @Test
    public void loginErrorsAndLostConnectionAreClassified() throws Exception {
        // Events arrive from other threads, so a copy-on-write list collects them.
        final List<String> events = new CopyOnWriteArrayList<>();
        // Replaces the static dispatcher; only the three event types this test reasons about are
        // kept.
        LocatingService.eventDispatcher = new EventDispatcher() {
            @Override
            public void dispatch(ServiceEvent event) { // (earlier tests' services may still send others)
                if (event.getType().name().matches("SERVER|CONNECTION|LOST_INTERNET_CONNECTION")) {
                    events.add(event.getType() + "/" + event.getCode());
                }
            }
        };
        LocatingService service = Robolectric.buildService(LocatingService.class).create().get();
        // createLoginChannel is private, so reflection is used to reach the sender the service
        // gives to login jobs.
        Method channel = LocatingService.class.getDeclaredMethod("createLoginChannel");
        channel.setAccessible(true);
        @SuppressWarnings("unchecked")
        ResultSender<de.syralio.assist.data.Login> logins = (ResultSender<de.syralio.assist.data.Login>) channel.invoke(service);
        int port;
        // Binding port 0 and closing at once yields a port with nothing listening, so the login
        // below has nothing to connect to.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // run() is called directly, on this thread.
        new LoginRpc(new Configuration("http://127.0.0.1:" + port), 1, null, RuntimeEnvironment.getApplication()).withListener(logins).run();
        logins.onError(new c("x", new UnknownHostException("locating.invalid")));
        logins.onError(new c("x", new ConnectTimeoutException("connect timed out")));
        logins.onError(new c("x", new ClientProtocolException("1 Wrong password")));
        // failure counts on from 5 to 11, so with the four errors before it there are eleven
        // failures in all.
        for (int failure = 5; failure <= 11; failure++) {
            logins.onError(new c("x", new ClientProtocolException("1 Wrong password")));
        }
        Thread.sleep(300); // each event is dispatched on a thread of its own
        List<String> sorted = new ArrayList<>(events);
        // Sorted because each event's own thread decides when it arrives; eleven failures gave
        // only these three SERVER events.
        Collections.sort(sorted);
        assertEquals("[SERVER/-1, SERVER/-1, SERVER/-2]", sorted.toString());
        logins.onError(new c("x", new ClientProtocolException("1 Wrong password"))); // the 12th in a row gives up
        Thread.sleep(300);
        assertEquals("CONNECTION/-1", events.get(events.size() - 1));

        // The static lost-connection window is cut to 300 ms by reflection and restored in
        // finally, so the sleeps stay short and other tests see the old value.
        Field timeout = LocatingService.class.getDeclaredField("lostConnectionTimeout");
        timeout.setAccessible(true);
        Object before = timeout.get(null);
        timeout.set(null, 300L);
        try {
            events.clear();
            // Fed with messages directly, so no network is involved.
            LocatingService.ReplyHandler replies = new LocatingService.ReplyHandler(
                    new LocationHub(null, RuntimeEnvironment.getApplication()).getCallbacks());
            // These three errors, the last one after 400 ms, add only one SERVER/-1.
            replies.handleMessage(error("HttpHostConnectException"));
            replies.handleMessage(error("UnknownHostException"));
            Thread.sleep(400);
            replies.handleMessage(error("SocketTimeoutException"));
            assertEquals("[SERVER/-1]", events.toString());
            replies.handleMessage(error("UnknownHostException")); // 0.4 s after the last context > 0.3 s: lost
            replies.handleMessage(error("ConnectTimeoutException"));
            // A reply whose arg1 is the CONTEXT parcel type gives SERVER/1, and the next error is
            // again only SERVER/-1.
            Message context = Message.obtain(null, 9148, LocatingService.ParcelType.CONTEXT.ordinal(), 0);
            replies.handleMessage(context);
            replies.handleMessage(error("HttpHostConnectException"));
            assertEquals("[SERVER/-1, LOST_INTERNET_CONNECTION/-1, SERVER/-1, SERVER/1, SERVER/-1]", events.toString());
            Thread.sleep(400);
            // 400 ms after that context, the 300 ms window has passed again, so this error reports
            // a lost connection.
            replies.handleMessage(error("HttpHostConnectException"));
            assertEquals("LOST_INTERNET_CONNECTION/-1", events.get(events.size() - 1));
        } finally {
            timeout.set(null, before);
        }
    }

    /**
     * An error reply that carries the exception's class name under "name" and -1 as arg1.
     */
    static Message error(String name) {
        Message message = Message.obtain(null, 3275, -1, 0);
        Bundle data = new Bundle();
        data.putString("name", name);
        message.setData(data);
        return message;
    }
}
