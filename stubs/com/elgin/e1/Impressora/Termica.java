// Stand-in for the printer vendor's SDK class com.elgin.e1.Impressora.Termica (e1.aar), a device
// that is not to be had here: it keeps the connection, activity and cutter state, and puts what is
// printed on a text paper. Each call answers 0 on success and a negative code when it cannot be done.
package com.elgin.e1.Impressora;

import android.app.Activity;

public final class Termica {
    public static final int CANNOT_OPEN = -1;
    public static final int NOT_OPEN = -2;
    public static final int CUTTER_OFF = -3;

    private static final StringBuilder paper = new StringBuilder();
    private static Activity activity;
    private static boolean open;
    private static boolean cutter;

    private Termica() {
    }

    public static synchronized void setActivity(Activity value) {
        activity = value;
    }

    public static synchronized int AbreConexaoImpressora(int tipo, String modelo, String conexao, int parametro) {
        // A new connection starts with the cutter off.
        open = activity != null && !modelo.isEmpty();
        cutter = false;
        return open ? 0 : CANNOT_OPEN;
    }

    public static synchronized int HabilitaCorte(boolean enabled) {
        cutter = enabled;
        return 0;
    }

    public static synchronized int FechaConexaoImpressora() {
        if (!open) return NOT_OPEN;
        open = false;
        return 0;
    }

    public static synchronized int ImpressaoTexto(String text, int align, int style, int size) {
        return print(text + "\n");
    }

    public static synchronized int ImpressaoQRCode(String content, int size, int errorLevel) {
        return print("[QR " + content + "]\n");
    }

    public static synchronized int AvancaPapel(int lines) {
        return print("\n".repeat(lines));
    }

    public static synchronized int Corte(int feedBeforeCut) {
        if (!cutter) return CUTTER_OFF;
        return print("\n".repeat(feedBeforeCut) + "-------- cut --------\n");
    }

    public static synchronized int AbreGavetaElgin() {
        return print("[drawer]\n");
    }

    public static synchronized int AbreGaveta(int pin, int onTime, int offTime) {
        return print("[drawer pin " + pin + ", " + onTime + "/" + offTime + "]\n");
    }

    // 0: open and ready.
    public static synchronized int StatusImpressora(int param) {
        return open ? 0 : NOT_OPEN;
    }

    // What has been printed so far.
    public static synchronized String getPaper() {
        return paper.toString();
    }

    private static int print(String text) {
        if (!open) return NOT_OPEN;
        paper.append(text);
        return 0;
    }
}
