/*
 * Holds the outcome of one audio load or play: the file (null on failure), a running-state message
 * (empty when all went well), and the list item view it belongs to. setPlayStat updates that view
 * directly.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.view.commen.CommentAudioView;

import java.io.File;

public class PlayingResult {

    File file;

    String runningStat;

    /**
     * Unlike the file and the state, the item view is final, so a result stays tied to the one
     * item it was created for.
     */
    final CommentAudioView itemView;

    public PlayingResult(File _file, String _runningStat,
            CommentAudioView _itemView) {
        this.file = _file;
        this.runningStat = _runningStat;
        this.itemView = _itemView;
    }

    public File getFile() {
        return file;
    }

    public String getRunningStat() {
        return runningStat;
    }

    public void setPlayStat(CommentAudioView.Stat stat) {
        itemView.setAudioPlayStat(stat);
    }

    public CommentAudioView getItemView() {
        return itemView;
    }

    public void setRunningStat(String _runninStat) {
        this.runningStat = _runninStat;
    }

}
