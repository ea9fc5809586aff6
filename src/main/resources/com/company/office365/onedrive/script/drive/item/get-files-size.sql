-- The size of the files of the drive ExternalDriveId that the point sees: the newest row of each
-- item of the drive among the points PointIds, unless it marks the item deleted.
SELECT COALESCE(SUM("Size"), 0)
FROM "DriveItems"
WHERE "DriveItemId" IN (
        SELECT MAX("DriveItemId")
        FROM "DriveItems"
        WHERE "PointId" IN (:PointIds) AND "ExternalDriveId" = :ExternalDriveId
        GROUP BY "ExternalDriveId", "ExternalDriveItemId")
    AND "Status" <> :DeletedStatus
    AND "Container" = FALSE;
