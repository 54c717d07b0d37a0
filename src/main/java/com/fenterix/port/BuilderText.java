/*
 * Turns a build job's state (stage, status, detail text, done and total counts, battery
 * temperature) into text for the user, in Spanish when es is true and in English otherwise.
 * status() checks the two pause states first and otherwise hands over to now(), which builds on
 * stage() and, for tool downloads and unpacking, on toolName(). percent() maps the job's place in
 * BuilderService.STAGES to a share of the whole build. failure() maps the name of a failed step to
 * advice, and minutes() formats a duration. The class keeps no state, and every method is static.
 */
package com.fenterix.port;

import java.util.Arrays;
import java.util.Locale;

/**
 * Los textos de la creación que ve el usuario, en español o en inglés.
 */
final class BuilderText {

    private BuilderText() {}

    /** El nombre de la etapa en el idioma del usuario. */
    static String stage(String stage, boolean es) {
        // A stage name that matches no case comes back unchanged, so an unknown stage shows its
        // raw id instead of failing.
        switch (stage) {
            case "tools":     return es ? "Descargar las herramientas" : "Download the tools";
            case "extract":   return es ? "Leer tus archivos del juego" : "Read your game files";
            case "recompile":
                return es ? "Traducir el código del juego" : "Translate the game's code";
            case "compile":   return es ? "Compilar" : "Compile";
            case "install":   return es ? "Instalar la librería" : "Install the library";
            default:          return stage;
        }
    }

    /** Progreso total: cada etapa tiene su inicio y su peso en el porcentaje. */
    static int percent(BuilderService.Job job) {
        // Both arrays are indexed by the stage's position in BuilderService.STAGES, so they must
        // follow that order. base[i] is where stage i starts, and peso[i] is its width: 0+6=6,
        // 6+4=10, 10+20=30, 30+69=99, and 99+1 ends at 100.
        double[] base = {0, 6, 10, 30, 99};
        double[] peso = {6, 4, 20, 69, 1};
        int i = Arrays.asList(BuilderService.STAGES).indexOf(job.stage);
        // A stage missing from STAGES gives -1 instead of a percentage.
        if (i < 0) return -1;
        // frac is capped at 1 so counts that overshoot can't push the result past the stage's end.
        // A zero or negative total gives 0, which avoids a division by zero. Example: the fourth
        // stage at 50 of 200 gives 30 + 69 × 0.25 = 47.25.
        double frac = job.total > 0 ? Math.min(1.0, job.done / (double) job.total) : 0;
        // Las herramientas fuera de la descarga no traen total: a medias.
        if (job.stage.equals("tools")
                && !job.detail.startsWith("download") && job.total <= 0) {
            // Work on the tools stage other than a download has no count, so it shows half of that
            // stage's weight.
            frac = 0.5;
        }
        // The result is rounded to the nearest whole number, so 47.25 becomes 47.
        return (int) Math.round(base[i] + peso[i] * frac);
    }

    /** El estado actual, diciendo si está en pausa y por qué. */
    static String status(BuilderService.Job job, boolean es) {
        if (job.status.equals("paused-hot")) {
            // A NaN temperature means it isn't known, and the degrees are left out. Locale.ROOT
            // keeps the number format the same whatever the phone's locale is.
            String grados = Float.isNaN(job.batteryC) ? "" : String.format(Locale.ROOT,
                    es ? " (batería a %.0f °C)"
                            : " (battery at %.0f °C)", job.batteryC);
            return es ? "En pausa: el teléfono está muy caliente" + grados
                    + ". Sigue solo cuando se enfríe."
                    : "Paused: the phone is too hot" + grados
                    + ". It goes on by itself when it cools down.";
        }
        if (job.status.equals("paused-battery")) return es
                ? "En pausa: queda poca batería. Conecta el cargador."
                : "Paused: the battery is low. Plug in the charger.";
        return now(job, es);
    }

    /** La etapa actual, con su progreso cuando lo hay. */
    private static String now(BuilderService.Job job, boolean es) {
        String etapa = stage(job.stage, es);
        if (job.stage.equals("tools")) {
            // Las descargas se cuentan en MB.
            if (job.detail.startsWith("download:")) {
                // The text after the "download:" prefix is the tool id, which toolName() turns
                // into a display name.
                String nombre = toolName(job.detail.substring("download:".length()));
                // done and total are byte counts; shifting right by 20 gives whole mebibytes,
                // rounded down. For example, 157286400 >> 20 = 150.
                return (es ? "Descargando " : "Downloading ") + nombre + ": "
                        + (job.done >> 20) + " / " + (job.total >> 20) + " MB";
            }
            if (job.detail.startsWith("unpack:")) {
                return (es ? "Preparando " : "Setting up ")
                        + toolName(job.detail.substring("unpack:".length()));
            }
            return etapa;
        }
        // Only recompile and compile show counts, and only when a total is known. Other stages,
        // and a zero total, show just the stage name.
        if (job.total > 0 && (job.stage.equals("recompile") || job.stage.equals("compile"))) {
            String unidad = job.stage.equals("recompile")
                    ? (es ? " funciones" : " functions")
                    : (es ? " archivos" : " files");
            return etapa + ": " + job.done + " / " + job.total + unidad;
        }
        return etapa;
    }

    /** Tool id (python, zig) with its version; any other id as it is. */
    private static String toolName(String id) {
        // Only python and zig get a version added; any other id is shown as it is.
        return id.equals("python") ? "Python " + BuilderTools.PYTHON.version
                : id.equals("zig") ? "Zig " + BuilderTools.ZIG.version : id;
    }

    /** Minutos y segundos. */
    static String minutes(long ms, boolean es) {
        // Example: 125000 ms gives m=2 and s=5, so "2 min 05 s"; 45000 ms gives "45 s". For a
        // negative value such as -5000, Java's division gives m=0 and s=-5, and the clamp turns s
        // into 0, so "0 s".
        long m = Math.max(0, ms / 60_000), s = Math.max(0, (ms / 1000) % 60);
        return m > 0 ? String.format(Locale.ROOT, "%d min %02d s", m, s) : s + " s";
    }

    /** El mensaje para el usuario según la etapa en que falló la creación. */
    static String failure(String step, String detail, boolean es) {
        // Steps that need the same advice share a message by falling through their cases. Any step
        // not listed gets the generic message under default.
        switch (step) {
            case "extract":
            case "mods":
            case "version":
                return es ? "Tus archivos del juego no son los que hacen falta:"
                        + " el juego y la actualización 1.3.0 de América (o"
                        + " 1.1.0 de Europa), descifrados, de tu propia copia."
                        + " Si usas un mod de código, tiene que ser para esa versión."
                        : "Your game files aren't the ones needed: the game and"
                        + " its USA 1.3.0 update (or the European 1.1.0), decrypted,"
                        + " from your own copy. A code mod has to be for that version.";
            case "memory":
                return es ? "El teléfono se quedó sin memoria. Cierra las demás apps y vuelve"
                        + " a intentarlo: sigue desde donde quedó."
                        : "The phone ran out of memory. Close the other apps and try again:"
                        + " it goes on from where it stopped.";
            case "dest":
                return es ? "No se puede escribir en la carpeta del juego. Elige una carpeta"
                        + " en la memoria del teléfono o en la tarjeta SD a la que el juego"
                        + " tenga acceso."
                        : "The game's folder can't be written. Choose a folder in the phone's"
                        + " storage or on an SD card the game has access to.";
            case "link":
            case "compile":
            case "recompile":
            case "shaders":
                return es ? "La herramienta falló al crear el código. Vuelve a intentarlo"
                        + " (sigue desde donde quedó); si vuelve a fallar, comparte el"
                        + " registro de la creación."
                        : "The tool failed while building the code. Try again (it goes on"
                        + " from where it stopped); if it fails again, share the build's log.";
            case "space":
                return es ? "No hay espacio suficiente en el teléfono. Libera espacio"
                        + " (hace falta alrededor de 1 GB mientras se crea) y vuelve a"
                        + " intentarlo: sigue desde donde quedó."
                        : "There isn't enough free space on the phone. Free some"
                        + " (it needs about 1 GB while it builds) and try again:"
                        + " it goes on from where it stopped.";
            case "tools":
                return es ? "Las herramientas de esta versión de la app no coinciden"
                        + " con la app. Instala la app de nuevo desde la página oficial."
                        : "This version of the app's tools don't match the app. Install"
                        + " the app again from the official page.";
            case "download":
                return es ? "No se pudieron descargar las herramientas. Revisa"
                        + " la conexión a internet y vuelve a intentarlo: la descarga"
                        + " sigue desde donde quedó."
                        : "The tools couldn't be downloaded. Check the internet connection"
                        + " and try again: the download goes on from where it stopped.";
            case "install":
                return es ? "No se pudo copiar la librería a la carpeta del"
                        + " juego. Revisa el espacio y el acceso a la carpeta."
                        : "The library couldn't be copied to the game's folder."
                        + " Check the space and the access to the folder.";
            default:
                return es ? "La creación se detuvo. Vuelve a intentarlo: sigue desde donde quedó."
                        : "The build stopped. Try again: it goes on from where it stopped.";
        }
    }
}
