// Stand-in for Unity's player (the host engine), on the test and example class path only:
// prints each message that the SDK sends to the game.
package com.unity3d.player;

public class UnityPlayer {
	
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only prints the call, unlike Unity, which calls that method on the named GameObject.
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
