/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine's Android player): only
 * UnitySendMessage, which hands a message to a method of a GameObject in the game's scripts. Here
 * nothing runs the scripts: each message is printed and kept in sent, for the example and the
 * tests to read what Unity would receive.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	/** One message as Unity would receive it. */
	public static final class Message {
		public final String gameObject;
		public final String method;
		public final String payload;

		Message(String gameObject, String method, String payload) {
			this.gameObject = gameObject;
			this.method = method;
			this.payload = payload;
		}

		@Override
		public String toString() {
			return gameObject + "." + method + "(" + payload + ")";
		}
	}

	/** Every message sent, oldest first. */
	public static final List<Message> sent = new CopyOnWriteArrayList<Message>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Message m = new Message(gameObject, methodName, message);
		sent.add(m);
		System.out.println("unity received: " + m);
	}
}
