package com.talvario.drivewell.model;

/**
 * The first vehicle-tag manager, kept for the model's start and stop only; VehicleTagsManager
 * does the work.
 */
@Deprecated
public class VehicleTagsManagerV1 extends AbstractManager {

    VehicleTagsManagerV1(Model model) {
        super(model);
    }
}
