/*
 * Acts as both the tree content provider and the label provider for a peripheral picker. Under the
 * project input it shows one folder node, which is the peripheralItems list object itself. The
 * folder's children are the project's peripherals, sorted by name, with any peripheral whose id is
 * "CPU" left out. inputChanged rebuilds the list only when a different project arrives. Every
 * query method returns null or false while project is null.
 */
package com.lorridor.ui.importexport.registers;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.SharedPEImages;
import com.lorridor.core.db.ICPUPeripheral;
import com.lorridor.ui.projectpanel.Messages;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Simple project explorer view providing tree with peripherals of the CPU
 * associated with the Project
 * 
 * 
 */
public class ProjectPeripheralsProvider implements ITreeContentProvider, ILabelProvider, IColorProvider
{
  
  @Nullable private IPEProject project;
  
  /**
   * The list's identity is what marks the folder node: getText compares by reference, and
   * getParent returns this same instance for every peripheral.
   */
  @NonNull private ArrayList<ICPUPeripheral> peripheralItems = new ArrayList<>();
  
  @Override public void dispose()
  {
    project = null;
  }
  
  @Override public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
    if (newInput instanceof IPEProject)
    {
      // The same project as before keeps the existing list, so the tree is not rebuilt and the
      // background wait is not repeated.
      if (project == newInput)
        return;
      project = (IPEProject) newInput;
    } else
    {
      // The stale peripheralItems is left in place, but it is never reached because the guards
      // check project first.
      project = null;
      return;
    }
    if (viewer instanceof TreeViewer)
    {
      Tree tree = ((TreeViewer) viewer).getTree();
      if (tree != null)
        buildTree(tree);
    }
  }
  
  @Override public void addListener(ILabelProviderListener listener)
  {
  }
  
  @Override public boolean isLabelProperty(Object element, String property)
  {
    return false;
  }
  
  @Override public Image getImage(Object element)
  {
    if (element instanceof ICPUPeripheral)
    {
      return SharedPEImages.getPEImage("configuration.gif"); //$NON-NLS-1$
    }
    // Any ArrayList gets the folder icon, not only peripheralItems.
    if (element instanceof ArrayList<?>)
    {
      return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
    }
    return null;
  }
  
  @Override public String getText(Object element)
  {
    if (element instanceof ICPUPeripheral)
    {
      return ((ICPUPeripheral) element).getName();
    }
    if (element == peripheralItems)
    {
      return Messages.DefaultPEProjectTreeNodeProvider_PanelTreeNodePeripherals;
    }
    return null;
  }
  
  @Override public Color getForeground(Object element)
  {
    return null;
  }
  
  @Override public Color getBackground(Object element)
  {
    return null;
  }
  
  @Override public void removeListener(ILabelProviderListener listener)
  {
  }
  
  @Override public Object[] getElements(Object inputElement)
  {
    if (project == null)
      return null;
    // A list input is shown flat, with its items as the top-level elements.
    if (inputElement instanceof ArrayList<?>)
    {
      return (((ArrayList<?>) inputElement).toArray());
    }
    if (inputElement instanceof IPEProject)
    {
      // With a project input, the single folder is shown only when it has peripherals. An empty
      // list gives an empty array, so no folder appears.
      ArrayList<ArrayList<?>> children = new ArrayList<>();
      if (peripheralItems.size() > 0)
        children.add(peripheralItems);
      return children.toArray();
    }
    return null;
  }
  
  @Override public Object[] getChildren(Object parentElement)
  {
    if (project == null)
      return null;
    if (parentElement instanceof ArrayList<?>)
    {
      return ((ArrayList<?>) parentElement).toArray();
    }
    return null;
  }
  
  @Override public Object getParent(Object element)
  {
    if (project == null)
      return null;
    if (element instanceof ICPUPeripheral)
    {
      return peripheralItems;
    }
    // The folder's parent is the project, which matches the project input that getElements
    // expands.
    if (element instanceof ArrayList<?>)
    {
      return project;
    }
    return null;
  }
  
  @Override public boolean hasChildren(Object element)
  {
    if (project == null)
      return false;
    if (element instanceof ArrayList<?>)
    {
      if (((ArrayList<?>) element).size() > 0)
        return true;
      return false;
    }
    return false;
    
  }
  
  private void buildTree(@NonNull Tree tree)
  {
    if (project == null)
        return;
    // Wait for background update
    project.waitForUpdated(false, 10000);
    // The list is cleared only after the wait. If getPeripheries then returns null, the list stays
    // empty.
    peripheralItems.clear();
    assert project != null;
    List<ICPUPeripheral> prphs = (List) project.getHWProxy().getPeripheries(1);
    if (prphs == null)
        return;
    // Sorts the returned list in place with NAME, so peripherals appear in name order, for example
    // "ADC" before "UART".
    Collections.sort( prphs, NAME );
    for (ICPUPeripheral prph : prphs)
    {
      // "CPU".equals is called on the constant, so a null id is kept rather than throwing.
      if(!"CPU".equals(prph.getId()))
        peripheralItems.add(prph);
    }
  }
  
  static final Comparator<ICPUPeripheral> NAME = new Comparator<ICPUPeripheral>()
  {
      // Uses String.compareTo, so the ordering is case-sensitive: all upper-case names sort before
      // lower-case ones.
      public int compare( ICPUPeripheral r1, ICPUPeripheral r2 )
      {
          return r1.getName().compareTo( r2.getName() );
      }
  };

}
