package luwa.marlin.waterlock.engine.generic;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessorTest {

    @Test
    void nimmtEinenLaufendenUndEinenWartendenLaufAnUndLehntDenDrittenAb() throws Exception {
        final CountDownLatch gestartet = new CountDownLatch(1);
        final CountDownLatch freigabe = new CountDownLatch(1);
        final Processor processor = new Processor(() -> {
            gestartet.countDown();
            freigabe.await();
            return "fertig";
        });

        assertTrue(processor.start());
        assertTrue(gestartet.await(10, TimeUnit.SECONDS));
        assertTrue(processor.start());
        assertFalse(processor.start());
        freigabe.countDown();
    }

    @Test
    void einFehlgeschlagenerLaufBleibtMitNameUndMeldungDerAusnahme() throws Exception {
        final Processor processor = new Processor(() -> {
            throw new IllegalStateException("kaputt");
        });

        assertTrue(processor.start());
        final Processor.ProcessResult ergebnis = warteAufErgebnis(processor);
        assertFalse(ergebnis.success);
        assertEquals("IllegalStateException: kaputt", ergebnis.details);
    }

    static Processor.ProcessResult warteAufErgebnis(Processor processor) throws InterruptedException {
        for (int i = 0; i < 600 && processor.lastResult().isEmpty(); i++) {
            Thread.sleep(100);
        }
        return processor.lastResult().orElseThrow();
    }
}
