/*
 * Plain holder of one broadcast message's fields, with getters and setters and no logic of its
 * own.
 */
package com.eltetia.dynaConnect.bean;

/**
 * Message passed between the app's parts as a JSON broadcast: cmd names the event, para carries
 * its value, command tells Wi-Fi (1) from Bluetooth (2).
 */
public class MessageData {
    private String cmd;
    private String para;
    private String name;
    private String text;
    /**
     * A long value; FtpBtFileCmdClient sets it to 1L for its File_FtpClientResult message.
     */
    private long command;
    private boolean stroke;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getPara() {
        return para;
    }

    public void setPara(String para) {
        this.para = para;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCommand() {
        return command;
    }

    public void setCommand(long command) {
        this.command = command;
    }

    public boolean isStroke() {
        return stroke;
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
    }
}
