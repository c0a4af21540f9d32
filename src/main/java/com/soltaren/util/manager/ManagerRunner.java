/*
 * Starts a second JVM that runs the Manager class with this JVM's class path, sleeps for a given
 * number of seconds, and then destroys that child process. main builds the runner from four
 * positional arguments and calls startUp once. The constructor only stores strings. startUp parses
 * the timeout, builds the command, launches it and times it.
 */
package com.soltaren.util.manager;

/**
 * The purpose of this class is to run the run-manager in a seperate VM 
 * and to kill it after a specified number of seconds.
 */
public class ManagerRunner
{       


    Process managerProcess;
    
    Runtime thisRT;
    
	String javaCommand;
	String cpOption;
	String cp;
	String confDirOption;
	String confDir;
    String licensePathOption;
    String licensePath;
	String jarOption; 
    //NB library path settings should be in the working-batch/shell-script if necessary
	String libraryPath;
	String simJarFile;
	String className;
	
	String secs;
	int seconds;
    	
	
	public static void main(String[] args)
	{
	   ManagerRunner manRun = new ManagerRunner(args);
	   manRun.startUp();
	}
	
	
	public ManagerRunner(String[] args)
	{
		javaCommand = "java ";
		cpOption = " -cp ";
		cp = "";
		confDirOption = " -Dimpronto.discovery.configdir=";
		confDir = "";
		licensePathOption = " -DLICENSE_PATH=";//without quotation marks
		licensePath = "";
		jarOption = " -jar ";
		libraryPath = "";;
		simJarFile = "/isim_j2se.jar";
		className = " com.soltaren.impronto.simulator.ui.Manager";
	    
        managerProcess = null;
        thisRT = Runtime.getRuntime();
		
	    // args must hold at least four entries, or an ArrayIndexOutOfBoundsException is thrown
	    // here.
	    confDir = args[0];
        licensePath = args[1];
		libraryPath = args[2];
	    secs = args[3]; 
				    	    	    
		// The child gets the parent's class path, so Manager is loaded from the same jars.
		cp = System.getProperty("java.class.path");
	}   
	
	public void startUp()
	{
	  	System.out.println("[ManagerRunner] Starting run-manager...");
	  	
	  	// A non-numeric value throws NumberFormatException here, outside the try, so no process is
	  	// started.
	  	seconds = Integer.parseInt(secs);
	  		 
		try 
		{
		  // exec(String) splits this command on whitespace, so the class path and directory values
		  // must not contain spaces.
		  managerProcess = thisRT.exec(
		  javaCommand + cpOption + cp 
		+ confDirOption + confDir 
        + licensePathOption + licensePath
		+ className
		);

		System.out.println(
		"[ManagerRunner] " + javaCommand + cpOption + cp 
        + confDirOption + confDir 
        + licensePathOption + licensePath 
		+ className
		);
		  	
        System.out.println("[ManagerRunner] Parent thread sleeping...");
		  System.out.println("No. of seconds to sleep - " + seconds);	
		  // Multiplying by 1000L is done in long arithmetic, e.g. 30 gives 30000 ms.
		  Thread.sleep(seconds * 1000L);
		  
		  System.out.println("[ManagerRunner] Parent thread active, attempting to kill child process...");		  
		  managerProcess.destroy();
		  System.out.println("[ManagerRunner] Killed the run-manager child process.");
		}catch(Exception ex)
		{ 
		 // If the sleep is interrupted, destroy is skipped and the child keeps running.
		 System.out.println("Exception: " + ex.toString());
		}
	}	

}
