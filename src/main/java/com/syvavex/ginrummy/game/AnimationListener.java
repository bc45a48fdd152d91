package com.syvavex.ginrummy.game;

/** Told when a card's or a sprite's animation has ended. */
public interface AnimationListener {
    void onAnimationEnd();
}
