package com.mivorio.dev230101.app279721;

/**
 * The soundboard screens' player: an AudioService whose actions go under the soundboard prefix
 * (com.mivorio.dev230101.app279721.soundboard.action.PLAY and the rest), so that it and the
 * plain audio player can be told apart. The screens bind it with the soundboard START action.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getPrefix() {
        // Every action name follows this prefix, so changing it changes every action, and intents
        // or filters using the old names stop matching.
        return "com.mivorio.dev230101.app279721.soundboard.";
    }
}
