/*
 * Turns the SDK's callback calls into blocking calls for tests. call hands the caller a
 * PayloadCallback that stores the outcome in an AtomicReference, then pumps the main looper
 * through StandInProcess.await until something is stored. It then returns the stored value or
 * throws the stored ACException. verifyCode and signUp chain such calls, and they read the verify
 * code from the child process's output between the send and the register.
 */
package standin;

import static standin.StandInProcess.await;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs SDK calls to their end for the tests, and signs up users at the stand-in.
 */
public class Sdk {
    /**
     * One SDK call that reports through the callback it is given; call blocks until that callback
     * fires.
     */
    public interface Caller<T> {
        void call(PayloadCallback<T> callback);
    }

    /**
     * The call's result; its error is thrown.
     */
    public static <T> T call(Caller<T> caller) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        caller.call(new PayloadCallback<T>() {
            @Override
            public void success(T t) {
                // A null result is stored as a non-null marker, because the wait below ends only
                // on a non-null value.
                result.set(t == null ? "null" : t);
            }

            @Override
            public void error(ACException e) {
                result.set(e);
            }
        });
        // await idles the main looper between checks, so callbacks posted to it can run. It fails
        // with an AssertionError after 20 s.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        if (result.get() instanceof ACException) {
            throw (ACException) result.get();
        }
        @SuppressWarnings("unchecked")
        T t = (T) result.get();
        return t;
    }

    /**
     * Asks for a verify code for the account and returns the one the stand-in mailed.
     */
    public static String verifyCode(StandInProcess standIn, final String email) throws Exception {
        call(new Caller<Object>() {
            @Override
            public void call(final PayloadCallback<Object> callback) {
                AC.accountMgr().sendVerifyCode(email, 1, new VoidCallback() {
                    @Override
                    public void success() {
                        // Maps the VoidCallback's success to a non-null value, so call's wait
                        // ends.
                        callback.success("sent");
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });
            }
        });
        // Reads the code only after the send succeeded. StandInProcess.verifyCode still waits for
        // the line, because output is read on another thread and may arrive after the reply.
        return standIn.verifyCode(email);
    }

    /**
     * A new account, signed in.
     */
    public static ACUserInfo signUp(StandInProcess standIn, final String email, final String password) throws Exception {
        // The code must be fetched before register, which sends it along with the email and
        // password. The two empty strings are passed as they stand.
        final String code = verifyCode(standIn, email);
        return call(new Caller<ACUserInfo>() {
            @Override
            public void call(PayloadCallback<ACUserInfo> callback) {
                AC.accountMgr().register(email, "", password, "", code, callback);
            }
        });
    }
}
