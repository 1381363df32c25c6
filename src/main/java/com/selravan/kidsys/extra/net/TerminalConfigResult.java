/*
 * Plain holder for one terminal's data, made of String and int fields with no logic. Each int
 * reads 0 and each String null until something assigns it, so a 0 can mean either unset or an
 * explicit zero.
 */
package com.selravan.kidsys.extra.net;

public class TerminalConfigResult {

    public String	imsi;

    public String	imei;

    public String	mobile;

    public String	iconpath;

    public String	terminalname;

    public String	qrcode;

    public int		machinetype;

    public String	camera;

    public int		interval;

    public int		shake;

    public int		volume;

    public int		smsopen;

    public int		monitornum;

    public int		whitenum;

    public int		simcardtype;

    public int		emergencynum;

    public int		antioff;

    public int		wifi;

    public int		wechat;

    public int		phonebook;

    public int		call_vol;

    public int		ring_vol;

    public int		time_set;

    public int		monitor;

    public int		pedometer;

    public int		longconnection;

    public int		schpower;

    public int		keynum;

    public String	workmode;
    
    public int		end_call; //=1可以挂机，=0不能挂机 
    
    public int		check_bill; //=1可以充值，=0不能续费 
    public int 		confirmstate;
}
