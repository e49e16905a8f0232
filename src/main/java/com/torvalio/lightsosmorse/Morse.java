/*
 * Plays a phrase as timed pulses on a background thread, using a table of 36 characters (A to Z,
 * then 0 to 9) and a parallel table of their codes. cargarCaracteres and cargarCodigos must both
 * run before hiloCaptura, because the thread matches each character of Principal.frase against
 * caracteres[d] and then reads row d of codigos. Each dot or dash plays a beep unless Sonido.mute
 * is set, calls Camara.linterna(true), sleeps for the pulse time, calls Camara.linterna(false) and
 * waits 300 ms. Each matched character then gets a 500 ms pause. Playback goes on while
 * Principal.play is true and this thread is still the one stored in hilo.
 */
package com.torvalio.lightsosmorse;

public class Morse {
    /**
     * Index d here pairs with row d of codigos. The field stays null until cargarCaracteres runs.
     */
    public static String[] caracteres;
    /**
     * One row per entry of caracteres, 6 slots each, holding the codes described below.
     */
    public static int[][] codigos;
    /**
     * Milliseconds a dot stays on. With the 300 ms gap after it, one dot takes 400 ms.
     */
    public static int duracionCorto = 100;
    /**
     * Milliseconds a dash stays on. With the 300 ms gap after it, one dash takes 1500 ms.
     */
    public static int duracionLargo = 1200;
    /** The newest playback thread. An older one that is still finishing stops and leaves play to it. */
    private static Thread hilo;


    /**
     * Builds a new array on every call, so calling it again replaces the table that a running
     * thread reads at its next comparison.
     */
    public static void cargarCaracteres(){

        // The order must match the rows of cargarCodigos: letters at 0 to 25, digits at 26 to 35.
        caracteres = new String[36];
        caracteres[0] = "A";
        caracteres[1] = "B";
        caracteres[2] = "C";
        caracteres[3] = "D";
        caracteres[4] = "E";
        caracteres[5] = "F";
        caracteres[6] = "G";
        caracteres[7] = "H";
        caracteres[8] = "I";
        caracteres[9] = "J";
        caracteres[10] = "K";
        caracteres[11] = "L";
        caracteres[12] = "M";
        caracteres[13] = "N";
        caracteres[14] = "O";
        caracteres[15] = "P";
        caracteres[16] = "Q";
        caracteres[17] = "R";
        caracteres[18] = "S";
        caracteres[19] = "T";
        caracteres[20] = "U";
        caracteres[21] = "V";
        caracteres[22] = "W";
        caracteres[23] = "X";
        caracteres[24] = "Y";
        caracteres[25] = "Z";
        // Digit n sits at index 26 + n, the same offset that cargarCodigos uses.
        caracteres[26] = "0";
        caracteres[27] = "1";
        caracteres[28] = "2";
        caracteres[29] = "3";
        caracteres[30] = "4";
        caracteres[31] = "5";
        caracteres[32] = "6";
        caracteres[33] = "7";
        caracteres[34] = "8";
        caracteres[35] = "9";

    }

    // 0 = punto, 1 = raya, 2 = fin del caracter
    public static void cargarCodigos(){

        // Each row has 6 slots: up to 5 symbols plus the end marker 2. The new array is
        // zero-filled, so any slot left unset reads as 0, a dot. Every row needs its 2 at or
        // before index 5, or extra dots would play.
        codigos = new int[36][6];

        // Example: row 0 is 0, 1, 2, which plays a dot, then a dash, then stops at the marker.
        codigos[0][0] = 0;
        codigos[0][1] = 1;
        codigos[0][2] = 2;
        codigos[1][0] = 1;
        codigos[1][1] = 0;
        codigos[1][2] = 0;
        codigos[1][3] = 0;
        codigos[1][4] = 2;
        codigos[2][0] = 1;
        codigos[2][1] = 0;
        codigos[2][2] = 1;
        codigos[2][3] = 0;
        codigos[2][4] = 2;
        codigos[3][0] = 1;
        codigos[3][1] = 0;
        codigos[3][2] = 0;
        codigos[3][3] = 2;
        codigos[4][0] = 0;
        codigos[4][1] = 2;
        codigos[5][0] = 0;
        codigos[5][1] = 0;
        codigos[5][2] = 1;
        codigos[5][3] = 0;
        codigos[5][4] = 2;
        codigos[6][0] = 1;
        codigos[6][1] = 1;
        codigos[6][2] = 0;
        codigos[6][3] = 2;
        codigos[7][0] = 0;
        codigos[7][1] = 0;
        codigos[7][2] = 0;
        codigos[7][3] = 0;
        codigos[7][4] = 2;
        codigos[8][0] = 0;
        codigos[8][1] = 0;
        codigos[8][2] = 2;
        codigos[9][0] = 0;
        codigos[9][1] = 1;
        codigos[9][2] = 1;
        codigos[9][3] = 1;
        codigos[9][4] = 2;
        codigos[10][0] = 1;
        codigos[10][1] = 0;
        codigos[10][2] = 1;
        codigos[10][3] = 2;
        codigos[11][0] = 0;
        codigos[11][1] = 1;
        codigos[11][2] = 0;
        codigos[11][3] = 0;
        codigos[11][4] = 2;
        codigos[12][0] = 1;
        codigos[12][1] = 1;
        codigos[12][2] = 2;
        codigos[13][0] = 1;
        codigos[13][1] = 0;
        codigos[13][2] = 2;
        codigos[14][0] = 1;
        codigos[14][1] = 1;
        codigos[14][2] = 1;
        codigos[14][3] = 2;
        codigos[15][0] = 0;
        codigos[15][1] = 1;
        codigos[15][2] = 1;
        codigos[15][3] = 0;
        codigos[15][4] = 2;
        codigos[16][0] = 1;
        codigos[16][1] = 1;
        codigos[16][2] = 0;
        codigos[16][3] = 1;
        codigos[16][4] = 2;
        codigos[17][0] = 0;
        codigos[17][1] = 1;
        codigos[17][2] = 0;
        codigos[17][3] = 2;
        codigos[18][0] = 0;
        codigos[18][1] = 0;
        codigos[18][2] = 0;
        codigos[18][3] = 2;
        codigos[19][0] = 1;
        codigos[19][1] = 2;
        codigos[20][0] = 0;
        codigos[20][1] = 0;
        codigos[20][2] = 1;
        codigos[20][3] = 2;
        codigos[21][0] = 0;
        codigos[21][1] = 0;
        codigos[21][2] = 0;
        codigos[21][3] = 1;
        codigos[21][4] = 2;
        codigos[22][0] = 0;
        codigos[22][1] = 1;
        codigos[22][2] = 1;
        codigos[22][3] = 2;
        codigos[23][0] = 1;
        codigos[23][1] = 0;
        codigos[23][2] = 0;
        codigos[23][3] = 1;
        codigos[23][4] = 2;
        codigos[24][0] = 1;
        codigos[24][1] = 0;
        codigos[24][2] = 1;
        codigos[24][3] = 1;
        codigos[24][4] = 2;
        codigos[25][0] = 1;
        codigos[25][1] = 1;
        codigos[25][2] = 0;
        codigos[25][3] = 0;
        codigos[25][4] = 2;
        // The digit rows use all 6 slots: five symbols, with the marker at index 5.
        codigos[26][0] = 1;
        codigos[26][1] = 1;
        codigos[26][2] = 1;
        codigos[26][3] = 1;
        codigos[26][4] = 1;
        codigos[26][5] = 2;
        codigos[27][0] = 0;
        codigos[27][1] = 1;
        codigos[27][2] = 1;
        codigos[27][3] = 1;
        codigos[27][4] = 1;
        codigos[27][5] = 2;
        codigos[28][0] = 0;
        codigos[28][1] = 0;
        codigos[28][2] = 1;
        codigos[28][3] = 1;
        codigos[28][4] = 1;
        codigos[28][5] = 2;
        codigos[29][0] = 0;
        codigos[29][1] = 0;
        codigos[29][2] = 0;
        codigos[29][3] = 1;
        codigos[29][4] = 1;
        codigos[29][5] = 2;
        codigos[30][0] = 0;
        codigos[30][1] = 0;
        codigos[30][2] = 0;
        codigos[30][3] = 0;
        codigos[30][4] = 1;
        codigos[30][5] = 2;
        codigos[31][0] = 0;
        codigos[31][1] = 0;
        codigos[31][2] = 0;
        codigos[31][3] = 0;
        codigos[31][4] = 0;
        codigos[31][5] = 2;
        codigos[32][0] = 1;
        codigos[32][1] = 0;
        codigos[32][2] = 0;
        codigos[32][3] = 0;
        codigos[32][4] = 0;
        codigos[32][5] = 2;
        codigos[33][0] = 1;
        codigos[33][1] = 1;
        codigos[33][2] = 0;
        codigos[33][3] = 0;
        codigos[33][4] = 0;
        codigos[33][5] = 2;
        codigos[34][0] = 1;
        codigos[34][1] = 1;
        codigos[34][2] = 1;
        codigos[34][3] = 0;
        codigos[34][4] = 0;
        codigos[34][5] = 2;
        codigos[35][0] = 1;
        codigos[35][1] = 1;
        codigos[35][2] = 1;
        codigos[35][3] = 1;
        codigos[35][4] = 0;
        codigos[35][5] = 2;
    }

    /**
     * Starts a new thread on each call and returns at once without waiting for it. Storing the
     * thread in hilo makes any older thread fail its hilo == this check and stop at its next
     * symbol or character.
     */
    public static void hiloCaptura() {
        Thread hiloFrase = new Thread() {


            public void run() {
                // A character with no match in caracteres, such as a space or punctuation, is
                // skipped with no pause at all. The thread keeps its own reference to frase.
                String[] frase = Principal.frase;
                // Worked example for "sos": S is row 18 (0, 0, 0, 2), so 3 × 400 + 500 = 1700 ms.
                // O is row 14 (1, 1, 1, 2), so 3 × 1500 + 500 = 5000 ms. The whole phrase takes
                // 1700 + 5000 + 1700 = 8400 ms.
                for (int t = 0; t < frase.length && Principal.play && hilo == this; t++) { // Array del contenido de las letras

                    // A linear search over all 36 entries with no break after a match. The entries
                    // are distinct, so at most one of them matches.
                    for (int d = 0; d < 36; d++) {

                        // The match ignores case, so "s" matches "S". Each frase[t] must be
                        // non-null, and an entry longer than one character never matches.
                        if (frase[t].compareToIgnoreCase(caracteres[d]) == 0) {

                            // The bound of 6 equals the row length, so a row needs no marker only
                            // if it holds 6 symbols.
                            for (int x = 0; x < 6; x++) { // crea el flash del array que contiene el codigo

                                // play is checked before every symbol and character, so clearing it
                                // stops after the current symbol and this character's pause.
                                if (codigos[d][x] < 2 && Principal.play && hilo == this) {

                                    // 1 plays a dash using duracionLargo.
                                    if (codigos[d][x] == 1) {
                                        if (!Sonido.mute) {
                                            Sonido.playBeepLargo();
                                        }
                                        Camara.linterna(true);
                                        try {
                                            sleep(duracionLargo);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Called only after the sleep, so the on time equals the
                                        // pulse duration.
                                        Camara.linterna(false);
                                        try {
                                            // A fixed 300 ms gap between symbols, whatever the
                                            // durations are set to.
                                            sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                    } else if (codigos[d][x] == 0) {
                                        if (!Sonido.mute) {
                                            Sonido.playBeepCorto();
                                        }
                                        Camara.linterna(true);
                                        try {
                                            sleep(duracionCorto);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        Camara.linterna(false);
                                        try {
                                            sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else {
                                    // Reached at the end marker, or when play was cleared or a
                                    // newer thread took over. The 500 ms pause below still runs.
                                    break;
                                }


                            }


                            try {
                                // The pause after each character. It also runs when playback
                                // stopped partway through a character, so stopping takes up to 500
                                // ms more.
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

                // Cleared at the end so that a new playback can start, unless a newer one runs.
                if (hilo == this) {
                    // Cleared only by the thread that is still current, so an older thread
                    // finishing late cannot stop a newer playback.
                    Principal.play = false;
                }

            }
        };
        // Assigned before start so that run already finds itself in hilo at its first check.
        hilo = hiloFrase;
        hiloFrase.start();
    }
}
