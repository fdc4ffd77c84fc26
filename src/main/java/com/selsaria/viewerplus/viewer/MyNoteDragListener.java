/*
 * Moves note views to where they are dropped on a page view and saves their new place. onDrag
 * hands each drag event to a protected handler that a subclass can override. The dragged note
 * comes in as the event's local state. If it is dropped without having left this view, it is
 * centered on the drop point, its position is stored as fractions of the page view's size, and the
 * note is saved through the current issue.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

public class MyNoteDragListener implements View.OnDragListener {

    private final static Logger log = LoggerFactory.getLogger(MyNoteDragListener.class);
    /**
     * Cleared when a drag starts and set when it leaves this view. Entering again does not clear
     * it, so after one exit a drop only ends the drag, without moving or saving the note.
     */
    protected boolean exited = false;
    /**
     * Taken from the application singleton once, when the listener is built. Each save goes to
     * whatever issue it returns at drop time.
     */
    protected IIssueManager issueManager = VPApplication.getInstance().getIssueManager();

    public MyNoteDragListener(Context context){
        super();
    }

    /**
     * Returns true for every action, which at ACTION_DRAG_STARTED tells the system this view wants
     * the rest of the drag's events, including the drop.
     */
    @Override
    public boolean onDrag(View v, DragEvent event){
        log.debug("onDrag");
        final int action = event.getAction();

        switch(action) {
            case DragEvent.ACTION_DRAG_STARTED:
                actionNoteDragStarted(v, event);
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                actionNoteDragEntered(v, event);
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                actionNoteDragExited(v, event);
                break;

            case DragEvent.ACTION_DROP:
                actionNoteDragDrop(v, event);
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                actionNoteDragEnded(v, event);
                break;

            default:
                break;
        }

        return true;
    }

    protected void actionNoteDragStarted(View v, DragEvent event){
        log.debug("ACTION_DRAG_STARTED");
        exited = false;
    }

    protected void actionNoteDragEntered(View v, DragEvent event){
        log.debug("ACTION_DRAG_ENTERED");
    }

    protected void actionNoteDragExited(View v, DragEvent event){
        log.debug("ACTION_DRAG_EXITED");
        exited = true;
    }

    /**
     * Ignores drops whose local state is not a View. Both note branches call stopDrag even when
     * the move is skipped, and ACTION_DRAG_ENDED calls it once more.
     */
    protected void actionNoteDragDrop(View v, DragEvent event){
        Object localState = event.getLocalState();
        if(!(localState instanceof View)){
            return;
        }
        View draggedView = (View) localState;

        log.debug("FUCK VIEW: " + draggedView.getWidth() + " - " + draggedView.getHeight());

        if(draggedView instanceof PunctualNoteView){

            if(!exited){
                log.debug("ACTION_DROP " + event.getX() + ", " + event.getY());

                log.debug("parent measure: " + v.getWidth() + ", " + v.getHeight());
                log.debug("dragged view measure: " + draggedView.getWidth() + ", " + draggedView.getHeight());

                log.debug("previous view x, y: " + draggedView.getX() + ", " + draggedView.getY());

                log.debug("event x, y: " + event.getX() + ", " + event.getY());

                // Centers the view on the drop point, halving with integer division. Example: a
                // 128 x 128 view dropped at (300, 400) gets bounds 236, 336, 364, 464.
                float x = event.getX() - draggedView.getWidth()/2;
                float y = event.getY() - draggedView.getHeight()/2;
                float w = x + draggedView.getWidth();
                float h = y + draggedView.getHeight();

                log.debug("new view bounds: " + x + ", " + y + ", " + w + ", " + h);

                // Stored as fractions of the page view: on a 1000 x 800 page view the example
                // gives 0.236, 0.42.
                float new_x = x / v.getWidth();
                float new_y = y / v.getHeight();

                log.debug("new view relative x, y: " + new_x + ", " + new_y);

                ((PunctualNoteView) draggedView).setPositionInPage(new_x, new_y);
                draggedView.layout((int)x, (int)y, (int)w, (int)h);

                // save the new position
                INote noteData = ((PunctualNoteView) draggedView).getNoteData();
                // The note data gets the same relative values before saving, so the view and the
                // stored note agree.
                noteData.setXY(new_x, new_y);
                this.issueManager.getIssue().saveNote(noteData);
            }

            ((PunctualNoteView) draggedView).stopDrag();
        }
        else if (draggedView instanceof TextOverlayNoteView){
            if(!exited){
                log.debug("draggedView: " + ((TextOverlayNoteView) draggedView).getNoteData().getData());

                log.debug("ACTION_DROP " + event.getX() + ", " + event.getY());

                log.debug("parent measure: " + v.getWidth() + ", " + v.getHeight());
                log.debug("dragged view measure: " + draggedView.getWidth() + ", " + draggedView.getHeight());

                log.debug("previous view x, y: " + draggedView.getX() + ", " + draggedView.getY());

                log.debug("event x, y: " + event.getX() + ", " + event.getY());

                // A text overlay's size is kept as fractions of the page view, so its pixel size
                // is rebuilt from them. A width of 0.2 on a 1000-pixel page gives 200.
                float w_new = ((TextOverlayNoteView) draggedView).getNoteWidth() * v.getWidth();
                float h_new = ((TextOverlayNoteView) draggedView).getNoteHeight() * v.getHeight();

                int padding = draggedView.getContext().getResources().getDimensionPixelSize(R.dimen.textoverlay_margin);

                float x = event.getX() - w_new / 2;
                float y = event.getY() - h_new / 2;
                // The margin is added on both sides, so with a 10-pixel margin the example is
                // measured 220 pixels wide.
                float w = x + w_new + 2 * padding;
                float h = y + h_new + 2 * padding;

                int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)(w-x), View.MeasureSpec.EXACTLY);
                int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)(h-y), View.MeasureSpec.EXACTLY);

                log.debug("new view bounds: " + x + ", " + y + ", " + w + ", " + h);

                float new_x = x / v.getWidth();
                float new_y = y / v.getHeight();

                log.debug("new view relative x, y: " + new_x + ", " + new_y);

                ((TextOverlayNoteView) draggedView).setPositionInPage(new_x, new_y);

                // Measures with EXACTLY specs before layout so the content fits the new size.
                // Layout then pushes the left and top edges out by the margin.
                draggedView.measure(newWidthMeasureSpec, newHeightMeasureSpec);
                draggedView.layout((int)x - padding, (int)y - padding, (int)w, (int)h);

                // save the new position
                INote noteData = ((TextOverlayNoteView) draggedView).getNoteData();
                noteData.setXY(new_x, new_y);

                // Parsed only for the debug log; nothing from it is written back.
                TextOverlayData textOverlayData = TextOverlayData.parseData(noteData.getData());
                log.debug("new view relative w, h: " + textOverlayData.width + ", " + textOverlayData.height);

                this.issueManager.getIssue().saveNote(noteData);
            }

            ((TextOverlayNoteView) draggedView).stopDrag();
        }

    }

    /**
     * Runs for each listening view when the drag ends, dropped here or not, so a note dropped
     * elsewhere is still restored.
     */
    protected void actionNoteDragEnded(View v, DragEvent event){
        log.debug("ACTION_DRAG_ENDED");

        Object draggedView = event.getLocalState();

        if(draggedView instanceof PunctualNoteView){
            ((PunctualNoteView) draggedView).stopDrag();
        }
        else if (draggedView instanceof TextOverlayNoteView){
            ((TextOverlayNoteView) draggedView).stopDrag();
        }
    }
}
