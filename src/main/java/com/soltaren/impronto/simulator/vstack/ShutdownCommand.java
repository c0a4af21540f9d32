package com.soltaren.impronto.simulator.vstack;

public class ShutdownCommand implements StackCommand {

   /*
    * Triggers the stack to be shut down.
    * Note that this is handed over to a new thread, which waits briefly
    * before shutting the stack down, so that this call returns at once.
    * (non-Javadoc)
    * @see com.soltaren.impronto.simulator.vstack.StackCommand#execute(com.soltaren.impronto.simulator.vstack.LocalVStack)
    */
   public void execute(LocalVStack vstack) {
	   Runnable task = new ShutdownTask(vstack);
	   // The shutdown runs on its own thread so that execute returns before the stack goes down.
	   Thread thread = new Thread(task);
	   thread.start();
   }
   
   class ShutdownTask implements Runnable {
      ShutdownTask(LocalVStack vstack) {
    	  this.vstack = vstack;
      }

	public void run() {
		   // An interrupt only cuts the wait short; the stack is shut down either way.
		   try {
			   // Small delay before shutting down
			   Thread.sleep(500);
		   } catch (InterruptedException ie) {}
		   
		   vstack.shutdown();
	}
	
	private final LocalVStack vstack;
   };


}
