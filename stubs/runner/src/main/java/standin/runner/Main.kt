package standin.runner

// Start runner (host stand-in): runs the real MainActivity under Robolectric against the stand-in
// console (stubs/server) and plays the host's part, from command lines; see AppHost.kt.

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * `Main [--shots DIR] [--settle SECONDS] [--code ACCESS_CODE] [--update-version N] [COMMAND_FILE]`: commands come from
 * COMMAND_FILE, or from standard input when none is given. The options reach the Robolectric
 * sandbox as system properties.
 */
fun main(args: Array<String>) {
    var i = 0
    while (i < args.size) {
        when (val a = args[i]) {
            "--shots" -> System.setProperty("runner.shots", args[++i])
            "--settle" -> System.setProperty("runner.settle", args[++i])
            "--code" -> System.setProperty("standin.code", args[++i])
            "--update-version" -> System.setProperty("standin.update", args[++i])
            "-h", "--help" -> { println(USAGE); return }
            else -> System.setProperty("runner.script", a)
        }
        i++
    }
    val result = JUnitCore().run(AppHost::class.java)
    result.failures.forEach { println("RUNNER FAILED: ${it.message}\n${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

val USAGE = """
    Commands, one a line (# starts a comment):
      tap <text>            tap the visible control whose text or description is <text> (exact, else contained)
      tap <text> in <row>   tap the control <text> in the row or card that also shows <row>
      type <field> <text>   replace the text of the field labelled <field> ("quoted" when it has spaces)
      share <text|file>     another app shares a text, or the file at that path (ACTION_SEND)
      scroll <down|up>      swipe the largest scrollable area of the screen
      back                  the back key
      wait <s>              let <s> seconds pass
      shot <file.png>       write a screenshot now
      mic <file.wav|off>    from now on the microphone hears this WAV (real time, then silence); off: silence
      recognize <text>      the speech recognizer hears <text> (a final result, for live dictation)
      recognizer <on|off>   install or remove the speech recognition service (on at start; off: "Dicter" records a note)
      pick <file…|none>     the open document picker returns these files, or nothing
      screenshot <file.png> the phone takes a screenshot (into the image store; the app is told)
      restart               the app's process is killed and the app started again
      quit                  stop
    After each step the texts on the screen are printed ([tap] control, [field] label = value), and
    [played] what the app played through AudioTrack during the step, [screen] the app's screen that
    started or closed, [started] an intent for another app, [clipboard] a copied text, [pdf] a page the PDF viewer rendered.
""".trimIndent()
