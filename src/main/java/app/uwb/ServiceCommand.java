/*
 * Runnable that calls RangingService.enableUwb for opcode 0 and registerNxpCallbacks for any other
 * opcode. RangingService runs it on executor2.
 */
package app.uwb;

public final class ServiceCommand implements Runnable {
    public final int opCode;
    public final RangingService service;

    public ServiceCommand(RangingService service, int opCode) {
        this.opCode = opCode;
        this.service = service;
    }

    @Override
    public final void run() {
        int opcode = this.opCode;
        RangingService service = this.service;
        switch (opcode) {
            case 0 -> service.enableUwb();
            default -> service.registerNxpCallbacks();
        }
    }

}
