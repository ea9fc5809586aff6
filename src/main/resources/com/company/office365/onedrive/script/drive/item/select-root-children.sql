-- The items at the top of the drive ExternalDriveId that the point sees (the newest row of each
-- item of the drive among the points PointIds, unless it marks the item deleted): those whose
-- parent is the drive's root folder.
SELECT *
FROM "DriveItems"
WHERE "DriveItemId" IN (
        SELECT MAX("DriveItemId")
        FROM "DriveItems"
        WHERE "PointId" IN (:PointIds) AND "ExternalDriveId" = :ExternalDriveId
        GROUP BY "ExternalDriveId", "ExternalDriveItemId")
    AND "Status" <> :DeletedStatus
    AND "ExternalParentId" IN (
        SELECT "ExternalDriveItemId"
        FROM "DriveItems"
        WHERE "PointId" IN (:PointIds) AND "ExternalDriveId" = :ExternalDriveId AND "Root" = TRUE);
