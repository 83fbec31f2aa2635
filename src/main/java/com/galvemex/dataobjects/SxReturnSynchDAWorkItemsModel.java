/*
 * Sync result bundling lists of jobs, process items, images, system options, email contacts and
 * checklist questions. Each list is null until assigned, and the inherited error fields come along
 * with them.
 */
package com.galvemex.dataobjects;

import java.util.ArrayList;

public class SxReturnSynchDAWorkItemsModel extends SxReturnModel {

    public ArrayList<SxJob> Jobs;
    public ArrayList<SxProcessItem> ProcessItems;
    public ArrayList<SxImage> JobImages;
    public ArrayList<SxSystemOption> SystemOptions;
    public ArrayList<SxEmailContact> EmailContacts;
    public ArrayList<SxChecklistQuestion> JobChecklistQuestions;

    public SxReturnSynchDAWorkItemsModel() {

    }
}
