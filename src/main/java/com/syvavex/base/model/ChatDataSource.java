package com.syvavex.base.model;

import java.util.List;

/** What a chat screen shows: its players and lines, each with a version that moves on every change. */
public interface ChatDataSource {
    List<Player> getPlayersList();

    int getPlayersListVersion();

    List<ChatLineModel> getMessages();

    int getMessagesListVersion();

    String getChatTitle();

    int getChatTableId();
}
