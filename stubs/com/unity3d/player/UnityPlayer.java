package com.unity3d.player;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here). UnitySendMessage prints the
 * message and keeps it, as {gameObject, method, arg}, for the game's side of the start to wait on.
 */
public class UnityPlayer {
	public static final LinkedBlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String arg) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + arg + "\")");
		// Only queues the message, unlike Unity, which delivers it to the named game object.
		messages.add(new String[] { gameObject, method, arg });
	}
}
