package com.syvavex.base;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.syvavex.base.data.preferences.SettingPreferences;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

/**
 * Plays the game's short sounds while the player's music setting is on. The sounds of the game itself (your move,
 * the opponent's move) play only while the game table is on screen.
 */
public class SoundEngine {

    public enum Sound {
        COIN(R.raw.coin), BELL(R.raw.bell), BEEP(R.raw.beep), ACT(R.raw.act), MOVE(R.raw.move),
        SHUFF1(R.raw.shuff1), SHUFF2(R.raw.shuff2), SHUFF3(R.raw.shuff3), SHUFF4(R.raw.shuff4);

        final int resId;

        Sound(int resId) {
            this.resId = resId;
        }
    }

    public enum Category { GLOBAL, JOIN_TABLE, YOUR_MOVE, OPP_MOVE }

    private static SoundEngine instance;

    private final SoundPool pool;
    private final Map<Sound, Integer> ids = new EnumMap<>(Sound.class);
    private final Random random = new Random();
    private boolean gameTableVisible;

    private SoundEngine() {
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        for (Sound sound : Sound.values()) {
            ids.put(sound, pool.load(BaseApplication.getInstance(), sound.resId, 1));
        }
    }

    public static synchronized SoundEngine getInstance() {
        if (instance == null) instance = new SoundEngine();
        return instance;
    }

    public boolean isMusicOn() {
        return SettingPreferences.Companion.getInstance().getIsMusicOn();
    }

    public void setIsMusicOn(boolean on) {
        SettingPreferences.Companion.getInstance().setIsMusicOn(on);
    }

    public void setGameTableVisible(boolean visible) {
        gameTableVisible = visible;
    }

    /** Whether a sound of this category plays now. */
    public boolean canPlay(Category category) {
        if (!isMusicOn()) return false;
        return (category != Category.YOUR_MOVE && category != Category.OPP_MOVE) || gameTableVisible;
    }

    public void playSound(Sound sound, Category category) {
        if (canPlay(category)) pool.play(ids.get(sound), 1f, 1f, 1, 0, 1f);
    }

    public void playRandomSound(Category category, Sound... sounds) {
        if (sounds.length > 0) playSound(sounds[random.nextInt(sounds.length)], category);
    }
}
