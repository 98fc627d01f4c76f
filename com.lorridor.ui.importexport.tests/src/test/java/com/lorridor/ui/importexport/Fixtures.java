package com.lorridor.ui.importexport;

import static org.junit.Assert.assertTrue;

import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Test projects on the stand-in core, and waiting for the workbench.
 */
public final class Fixtures {

	/** A project with a CPU (peripherals CPU, PTA, FTM0), four components and a configuration. */
	public static final String PROJECT = "<PEProject>\n" //$NON-NLS-1$
			+ "<CPU><Name>Cpu1</Name><BeanType>MK20DX128</BeanType><ComponentUUID>332974d3-0d05-4af4-9cc9-31058d97e17b</ComponentUUID>" //$NON-NLS-1$
			+ "<Repository>user-repo</Repository><CompNumb>1</CompNumb><Enabled>true</Enabled><Family>Kinetis</Family><Variant>MK20DX128VLH5</Variant>\n" //$NON-NLS-1$
			+ " <Peripheral Name=\"CPU\" Id=\"CPU\"><Register Name=\"SIM_SCGC5\" Address=\"0x40048038\" Width=\"32\" InitValue=\"0x200\" Hint=\"Clock gating 5\"/>" //$NON-NLS-1$
			+ "<Register Name=\"MCG_C1\" Address=\"0x40064000\" Width=\"8\" InitValue=\"0x4\" Hint=\"MCG control 1\"/></Peripheral>\n" //$NON-NLS-1$
			+ " <Peripheral Name=\"PTA\" Id=\"PORT\"><Register Name=\"PTA_PDOR\" Address=\"0x400FF000\" Width=\"32\" InitValue=\"0x1\" Hint=\"Port data output\"/></Peripheral>\n" //$NON-NLS-1$
			+ " <Peripheral Name=\"FTM0\" Id=\"FTM\"><Register Name=\"FTM0_MOD\" Address=\"0x40038008\" Width=\"16\" InitValue=\"0xFF\" Hint=\"Modulo\"/></Peripheral></CPU>\n" //$NON-NLS-1$
			+ "<Bean><Name>Bit1</Name><BeanType>BitIO</BeanType><ComponentUUID>381014a8-6823-4f3b-9d6f-bd415dcbfa07</ComponentUUID><Repository>user-repo</Repository>" //$NON-NLS-1$
			+ "<CompNumb>2</CompNumb><Enabled>true</Enabled><Properties><Property><ItemSymbol>Pin</ItemSymbol><Value>PTA</Value></Property>" //$NON-NLS-1$
			+ "<Property><ItemSymbol>Dir</ItemSymbol><Value>Output</Value></Property></Properties></Bean>\n" //$NON-NLS-1$
			+ "<Bean><Name>TI1</Name><BeanType>TimerInt</BeanType><ComponentUUID>31c90445-9cb1-4b6c-a2e6-fd7f147466c1</ComponentUUID><Repository>user-repo</Repository>" //$NON-NLS-1$
			+ "<CompNumb>3</CompNumb><Enabled>true</Enabled><Properties><Property><ItemSymbol>Period</ItemSymbol><Value>1ms</Value></Property></Properties>" //$NON-NLS-1$
			+ "<InheritedComponents><Bean><Name>TU1</Name><BeanType>TimerUnit</BeanType><Properties><Property><ItemSymbol>Counter</ItemSymbol>" //$NON-NLS-1$
			+ "<Value>FTM0</Value></Property></Properties></Bean></InheritedComponents></Bean>\n" //$NON-NLS-1$
			+ "<Bean><Name>AS1</Name><BeanType>AsynchroSerial</BeanType><ComponentUUID>c6b537ed-adca-444b-adf6-2467fd5fcd2b</ComponentUUID><Repository>user-repo</Repository>" //$NON-NLS-1$
			+ "<CompNumb>4</CompNumb><Enabled>false</Enabled></Bean>\n" //$NON-NLS-1$
			+ "<Bean><Name>FRTOS1</Name><BeanType>FreeRTOS</BeanType><ComponentUUID>8b0cf177-eaf4-4340-804f-ca1b34b58baf</ComponentUUID><Repository>user-repo</Repository>" //$NON-NLS-1$
			+ "<CompNumb>5</CompNumb><Enabled>true</Enabled><Options OperatingSystemId=\"FreeRTOS\"/></Bean>\n" //$NON-NLS-1$
			+ "<Configuration><NodeName>Debug</NodeName><CompNumb>6</CompNumb><Enabled>true</Enabled>" //$NON-NLS-1$
			+ "<BoolList_BeanConfig><Count>3</Count><ID>2</ID><Value>true</Value><ID>3</ID><Value>false</Value></BoolList_BeanConfig></Configuration>\n" //$NON-NLS-1$
			+ "</PEProject>\n"; //$NON-NLS-1$

	/** A project with a CPU and no components. */
	public static final String EMPTY_PROJECT = "<PEProject><CPU><Name>Cpu1</Name><BeanType>MK20DX128</BeanType><Repository>user-repo</Repository>" //$NON-NLS-1$
			+ "<CompNumb>1</CompNumb><Enabled>true</Enabled><Family>Kinetis</Family></CPU></PEProject>\n"; //$NON-NLS-1$

	private Fixtures() {
	}

	/** A new open project holding name.pe with that text (no .pe file for null). */
	public static IProject project(String name, String peText) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		if (peText != null) {
			file(project, name + ".pe", peText); //$NON-NLS-1$
		}
		return project;
	}

	/** Creates a file in the project, with its folders. */
	public static void file(IProject project, String path, String text) throws CoreException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		org.eclipse.core.resources.IFile file = project.getFile(path);
		if (file.getParent() instanceof org.eclipse.core.resources.IFolder && !file.getParent().exists()) {
			((org.eclipse.core.resources.IFolder) file.getParent()).create(true, true, null);
		}
		file.create(new ByteArrayInputStream(data), IResource.FORCE, null);
	}

	/** The project's model as the plug-in gets it. */
	public static ProjectPE pe(IProject project) {
		return ProjectManager.getDefault().findProjectByEclipseProject(project);
	}

	/** Runs the UI's events until the condition holds; fails after 30 s. */
	public static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end); //$NON-NLS-1$
			if (!display.readAndDispatch()) {
				display.sleep();
				display.timerExec(20, () -> { });
			}
		}
	}

	/** Waits until no job runs or waits, then runs the pending UI events. */
	public static void waitForJobs() {
		waitUntil(() -> Job.getJobManager().isIdle());
		while (Display.getCurrent().readAndDispatch()) {
			// run what the jobs left for the UI
		}
	}

	/** The file's text. */
	public static String read(Path file) throws IOException {
		return Files.readString(file, StandardCharsets.UTF_8);
	}
}
