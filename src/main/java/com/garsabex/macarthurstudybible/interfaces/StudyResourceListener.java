package com.garsabex.macarthurstudybible.interfaces;

import com.garsabex.macarthurstudybible.models.StudyResource;

/**
 * Opens a study resource, optionally at an anchor.
 */
public interface StudyResourceListener {
    void onShowStudyResource(StudyResource studyResource, String resourceUrl, int resourceType);
}
