package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayer, the host that loads this library. Only UnitySendMessage is
 * given: it prints each message on one stdout line so that a run shows what Unity would receive.
 */
public final class UnityPlayer {

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
