/*
 * Wraps a message type and its string parameters in a JSON object under "type" and "param_array",
 * then delivers it to the Ntu_OnMessage method of the NtuListener game object.
 */
package com.telvetro.ace;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Sends messages to the Unity layer
class NtuHelper {
    private static final String NTU_METHOD_NAME = "Ntu_OnMessage";
    private static final String NTU_LISTENER_GAME_OBJECT_NAME = "NtuListener";
    private static final String MESSAGE_TYPE = "type";
    private static final String PARAM_ARRAY = "param_array";

    public static void SendMessage_ToUnity(String type, String... params) {
        Map<String, Object> msg = new HashMap<>();
        msg.put(MESSAGE_TYPE, type);
        // For example, ("login", "a", "b") gives {"type":"login","param_array":["a","b"]},
        // although HashMap may order the keys differently.
        msg.put(PARAM_ARRAY, Arrays.asList(params));

        UnityPlayer.UnitySendMessage(NTU_LISTENER_GAME_OBJECT_NAME, NTU_METHOD_NAME, new Gson().toJson(msg));
    }
}
