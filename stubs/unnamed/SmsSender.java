// Stand-in for the operator's SMS billing, which is outside this project and not rebuilt.
// Source root stubs/ (added by build-helper in pom.xml), package unnamed. It sends nothing and
// always answers unpaid, so every offer takes its declined path.
package unnamed;

final class SmsSender {
    /** Tests only: no main code writes this. True makes every SMS count as paid. */
    static boolean paid;

    /** Sends one billing SMS for offer id; true if the operator charged it. */
    static boolean send(int id) {
        return paid;
    }
}
