package com.draroren;

import android.app.Application;
import android.media.AudioManager;
import android.os.Vibrator;

import com.draroren.jlet.Jlet;
import com.draroren.media.IJletMedia;
import com.draroren.media.JletMediaSoundPool2;
import com.draroren.network.DrarorenSocket;
import com.draroren.stubs.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example, kept out of the test run: mvn -B test -Dtest=Example
 * It does the runtime's part: a Jlet that prints its media events, the Android services of the
 * Robolectric application, one clip through JletMediaSoundPool2 and one packet through
 * DrarorenSocket to the gateway stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Jlet jlet = new Jlet() {
			@Override
			public void mediaClet(int nEvent) {
				System.out.println("media event " + nEvent);
			}
		};
		Application app = RuntimeEnvironment.getApplication();
		IJletMedia media = new JletMediaSoundPool2(jlet);
		media.initJletMedia(app.getSystemService(AudioManager.class), app.getSystemService(Vibrator.class),
				app.getCacheDir().getPath());
		Object clip = media.mdaClipCreate("audio/wav", 16);
		System.out.println("put " + media.mdaClipPutData(clip, ByteBuffer.allocate(16), 1) + " bytes into the clip");
		media.mdaPlay(clip, false);
		media.mdaStop(clip);
		media.release();

		try (GatewayStandIn gateway = new GatewayStandIn(0, false).start()) {
			BlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();
			DrarorenSocket socket = new DrarorenSocket(jlet);
			socket.setWriteCB(results::add);
			socket.setReadCB(results::add);
			System.out.println("connect: " + socket.Connect("127.0.0.1", gateway.getPort()));

			ByteBuffer packet = ByteBuffer.wrap("hello gateway".getBytes());
			socket.Write(packet);
			socket.setWriteCallbackRegistered(true);
			System.out.println("write callback: " + results.poll(10, TimeUnit.SECONDS));
			System.out.println("wrote " + socket.Write(packet) + " bytes");

			ByteBuffer answer = ByteBuffer.allocate(packet.capacity());
			socket.Read(answer);
			socket.setReadCallbackRegistered(true);
			System.out.println("read callback: " + results.poll(10, TimeUnit.SECONDS));
			System.out.println("read " + socket.Read(answer) + " bytes: " + new String(answer.array()));
			socket.destroy();
		}
	}
}
