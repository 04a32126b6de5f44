/*
 * Setter-only pair of a command name and any parameter object, such as SITEDC01Para or
 * SITEDC07Para.
 */
package com.eltetia.dynaConnect.bean;

/**
 * The SITE command body: gson writes it as {"Cmd":…,"Para":…}, which CmdSITE reads back.
 */
public class SITEDCPara {
    private String Cmd;
    private Object Para;

    public void setCmd(String cmd) {
        Cmd = cmd;
    }

    public void setPara(Object para) {
        Para = para;
    }
}
