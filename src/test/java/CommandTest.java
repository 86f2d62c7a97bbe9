import static org.junit.Assert.*;

import org.junit.Test;

/** A received message's server command runs through CommandMessage.process and its answer goes back to the sender. */
public class CommandTest {
    @Test
    public void replyCommandAnswersAndUnknownOpAnswersErr8() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        ClientHarness.befriend(bob);
        bob.request(10, "alice\1::op=cmd|type=reply|replymsg=pong%21:\1" + "1\1" + "512");
        assertTrue(bob.await(9, "pong!", 30000).records[0].startsWith("alice\1"));
        bob.request(10, "alice\1::op=cmd|type=warp|nm=w1:\1" + "1\1" + "512");
        bob.await(9, "type=warp|nm=w1|err=8", 30000);
    }
}
