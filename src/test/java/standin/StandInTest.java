package standin;

import com.bradalin.cloudservice.AC;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * A test class against the stand-in cloud: the stand-in runs for the class, with the default
 * robot and one of the test model (sub domain zhiyitest), and each test starts signed out.
 */
public abstract class StandInTest {
    protected static StandInProcess standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Two robots in PHYSICAL_ID:SUB_DOMAIN:ID form: the default one in SUB_DOMAIN with id
        // 6462, and zhiyi7 in zhiyitest with id 7.
        standIn = new StandInProcess(StandInProcess.ROBOT + ":" + StandInProcess.SUB_DOMAIN + ":6462", "zhiyi7:zhiyitest:7");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @Before
    public void signedOut() {
        // The child process and its accounts are shared by every test of the class, so each test
        // starts signed out.
        AC.accountMgr().logout();
    }
}
