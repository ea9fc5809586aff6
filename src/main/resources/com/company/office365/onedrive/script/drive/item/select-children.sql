-- The items directly in the folder ExternalParentId of the drive ExternalDriveId that the point
-- sees: the newest row of each item of the drive among the points PointIds, unless it marks the
-- item deleted.
SELECT *
FROM "DriveItems"
WHERE "DriveItemId" IN (
        SELECT MAX("DriveItemId")
        FROM "DriveItems"
        WHERE "PointId" IN (:PointIds) AND "ExternalDriveId" = :ExternalDriveId
        GROUP BY "ExternalDriveId", "ExternalDriveItemId")
    AND "Status" <> :DeletedStatus
    AND "ExternalParentId" = :ExternalParentId;
